/*
 * Runnable that makes the map view's data manager reload its data.
 */
package com.velterio.skynav.ui.map;

class MapViewDataUpdater implements Runnable {

    final MapView2 view;

    MapViewDataUpdater(MapView2 view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.dataManager.updateData();
    }
}
