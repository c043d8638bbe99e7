/*
 * Click handler for an airport button: sets direct-to on the Waypoint in the button's tag, opens
 * the map screen and finishes the list activity.
 */
package com.velterio.skynav.ui.map;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.velterio.skynav.entities.Waypoint;

class NearestAirportClickListener implements View.OnClickListener {

    final NearestAirportsActivity.AirportAdapter owner;

    NearestAirportClickListener(NearestAirportsActivity.AirportAdapter owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        // The clicked view must be a Button whose tag is a Waypoint, or a cast throws.
        NearestActivity.directTo((Waypoint)((Button)v).getTag());
        Intent i = new Intent(owner.activity, MapActivity.class);
        owner.activity.startActivity(i);
        owner.activity.finish();
    }
}
