/*
 * Click listener that sends every tap on its view to the airport fragment's action chooser.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;

class AirportActionListener implements View.OnClickListener {
    final AirportInfoFragment fragment;

    AirportActionListener(AirportInfoFragment infoFragment){
        fragment = infoFragment;
    }

    @Override
    public void onClick(View view) {
        fragment.showActionChooser();
    }
}
