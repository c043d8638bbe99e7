/*
 * Opens the airport filter settings screen on a tap, using the map layer fragment's activity as
 * the intent's context and starting it through the fragment.
 */
package com.velterio.skynav.ui.map;

import android.content.Intent;
import android.view.View;

class AirportFilterClickListener implements View.OnClickListener {

    final MapLayerFragment layerFragment;

    AirportFilterClickListener(MapLayerFragment layerFragment) {
        this.layerFragment = layerFragment;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(layerFragment.getActivity(), AirportFilterSettingsActivity.class);
        layerFragment.startActivity(intent);
    }
}
