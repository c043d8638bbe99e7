/*
 * Zooms the map fragment's map view out by one step on each click.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

class MapZoomOutListener implements View.OnClickListener {
    final MapFragment mapFragment;

    MapZoomOutListener(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }
    @Override
    public void onClick(View v) {
        mapFragment.mapView.zoomOut();
    }
}
