/*
 * Toggles the map view between modes on a button tap, updates the button to match and saves the
 * new mode under the "mapMode" preference.
 */
package com.velterio.skynav.ui.map;

import android.preference.PreferenceManager;
import android.view.View;

class MapModeClickListener implements View.OnClickListener {
    final MapFragment mapFragment;
    final MapModeButton mapModeButton;

    MapModeClickListener(MapFragment mapFragment, MapModeButton mapModeButton) {
        this.mapFragment = mapFragment;
        this.mapModeButton = mapModeButton;
    }

    @Override
    public void onClick(View view) {
        mapFragment.mapView.toggleMapMode();
        // The mode is read back after toggling, so the button and the stored value both show the
        // mode now in effect; commit() writes the preference synchronously.
        mapModeButton.setMapMode(mapFragment.mapView.getMapMode());
        PreferenceManager.getDefaultSharedPreferences(mapFragment.getActivity()).edit()
                .putInt("mapMode", mapFragment.mapView.getMapMode())
                .commit();
    }
}
