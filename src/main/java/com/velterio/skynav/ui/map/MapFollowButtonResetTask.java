/*
 * Ends GPS-follow mode on the map and shows the Follow button again, unless a traffic alert is on
 * screen.
 */
package com.velterio.skynav.ui.map;

import android.view.View;
import android.widget.Button;

import com.velterio.skynav.R;

class MapFollowButtonResetTask implements Runnable {

    final MapFragment mapFragment;

    MapFollowButtonResetTask(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void run() {
        // The button is left hidden while the HUD shows a traffic alert.
        if(!mapFragment.hudView.isShowingTrafficAlert()) {
            ((Button) mapFragment.rootView.findViewById(R.id.btnFollow)).setVisibility(View.VISIBLE);
        }
        // Following is turned off whether or not the button was shown.
        mapFragment.mapView.followGpsLocation(false);
    }
}
