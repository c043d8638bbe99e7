/*
 * Runnable that centres the map on a fixed latitude and longitude, captured at construction so it
 * can be posted and run later.
 */
package com.velterio.skynav.ui.map;

class MapSetPositionTask implements Runnable {

    final MapFragment mapFragment;
    final double latitude;
    final double longitude;

    MapSetPositionTask(MapFragment mapFragment, double latitude, double longitude) {
        this.mapFragment = mapFragment;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void run() {
        // Reads the map view when run, not when built, so it must run while the fragment's map
        // view exists.
        mapFragment.mapView.setMapPosition(this.latitude, this.longitude);
    }
}
