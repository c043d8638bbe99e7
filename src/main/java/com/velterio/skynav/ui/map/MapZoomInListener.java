/*
 * Click handler that asks the fragment's map view to zoom in.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

class MapZoomInListener implements View.OnClickListener {

    final MapFragment fragment;

    MapZoomInListener(MapFragment fragment) {
        this.fragment = fragment;
    }


    public void onClick(View v) {
        fragment.mapView.zoomIn();
    }
}
