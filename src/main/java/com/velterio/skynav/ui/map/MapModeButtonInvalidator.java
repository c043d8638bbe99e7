/*
 * Wraps a MapModeButton redraw request as a Runnable, so it can be queued and run later.
 */
package com.velterio.skynav.ui.map;

class MapModeButtonInvalidator implements Runnable {
    final MapModeButton button;
    MapModeButtonInvalidator(MapModeButton button){
        this.button = button;
    }
    @Override
    public void run() {
        button.invalidate();
    }
}
