/*
 * Runs one runway refresh on its own thread, passing the stored point's x and y to the renderer's
 * updateRunways.
 */
package com.velterio.skynav.ui.synvis.runways;

import com.velterio.skynav.entities.PointD;

class RunwayRedrawThread extends Thread {
    final RunwayRenderer renderer;
    final PointD point;

    RunwayRedrawThread(RunwayRenderer renderer, PointD point1) {
        this.renderer = renderer;
        point = point1;
    }

    @Override
    public void run() {
        renderer.updateRunways(point.x, point.y);
    }
}
