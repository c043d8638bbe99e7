/*
 * Opens the winds-aloft screen for the airport shown in the quick-info fragment, passing its
 * position, and then closes the fragment.
 */
package com.velterio.skynav.ui.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velterio.skynav.ui.wx.WindsAloftSlice;

class AirportWindsAloftListener implements View.OnClickListener {
    final AirportQuickInfoFragment airportFragment;

    AirportWindsAloftListener(AirportQuickInfoFragment airportQuickInfoFragment) {
        airportFragment = airportQuickInfoFragment;
    }

    @Override
    public void onClick(View view) {
        // The coordinates are read at click time, so the fragment's airport must already be set
        // when the button is clicked.
        Intent intent = new Intent(airportFragment.getActivity(), WindsAloftSlice.class);
        Bundle bundle = new Bundle();

        // Coordinates hold longitude in x and latitude in y, so y goes under "lat" and x under
        // "lon".
        bundle.putDouble("lat", airportFragment.mAirport.getCoordinates().y);
        bundle.putDouble("lon", airportFragment.mAirport.getCoordinates().x);
        intent.putExtras(bundle);
        airportFragment.startActivity(intent);
        // Dismissing after starting the activity leaves the winds-aloft screen on top, with no
        // quick-info popup behind it.
        airportFragment.dismiss();
    }
}
