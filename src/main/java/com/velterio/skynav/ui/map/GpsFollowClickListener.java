/*
 * Handles a click by hiding the button it was given and switching the fragment's map view to
 * follow the GPS location; both references are fixed when the listener is built.
 */
package com.velterio.skynav.ui.map;

import android.view.View;
import android.widget.Button;

class GpsFollowClickListener implements View.OnClickListener {

    final MapFragment mapFragment;
    final Button hideButton;

    GpsFollowClickListener(MapFragment mapFragment_, Button hideButton_) {
        mapFragment = mapFragment_;
        hideButton = hideButton_;
    }

    @Override
    public void onClick(View v) {
        hideButton.setVisibility(View.INVISIBLE);
        mapFragment.mapView.followGpsLocation(true);
    }
}
