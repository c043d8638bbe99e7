/*
 * Redraws the map view every 200 ms by invalidating it and reposting itself on the view.
 */
package com.velterio.skynav.ui.map;

class PeriodicInvalidateRunnable implements Runnable {

    final MapView2 view;

    PeriodicInvalidateRunnable(MapView2 view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.invalidate();
        view.postDelayed(this, 200);
    }
}
