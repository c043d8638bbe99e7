/*
 * Runnable that asks MapActivity to refresh its full screen state when a handler or view runs it.
 */
package com.velterio.skynav.ui.map;

class MapActivityUpdateRunnable implements Runnable {

    final MapActivity activity;

    MapActivityUpdateRunnable(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateFullScreenState();
    }
}
