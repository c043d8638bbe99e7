/*
 * Requests a redraw of the Application's map view when run, and does nothing if no map view is
 * set.
 */
package com.velterio.skynav;

class MapInvalidateTask implements Runnable {
    final Application application;

    MapInvalidateTask(Application app) {
        application = app;
    }

    @Override
    public void run() {
        if (application.mapView != null) {
            application.mapView.invalidate();
        }
    }
}
