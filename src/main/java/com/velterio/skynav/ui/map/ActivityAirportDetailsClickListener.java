/*
 * Click handler reached through AirportQuickInfoUpdater. It picks a target by screen size, puts
 * the airport in the intent and starts the intent from the quick-info activity.
 */
package com.velterio.skynav.ui.map;

import android.content.Intent;
import android.view.View;

import com.velterio.skynav.Utility;
import com.velterio.skynav.ui.waypoints.AirportInfoActivity;

/**
 * Opens airport info for the shown airport. Small screens use a standalone activity; large screens
 * ask MapActivity to show AirportInfoFragment. The quick-info activity closes either way.
 */
class ActivityAirportDetailsClickListener implements View.OnClickListener {

    final AirportQuickInfoUpdater host;

    ActivityAirportDetailsClickListener(AirportQuickInfoUpdater host) {
        this.host = host;
    }

    public void onClick(View view) {

        Intent intent;

        // Both branches send the airport under the same "airport" key, so either receiver reads it
        // the same way.
        if (!Utility.isLargeScreen(true)) {
            intent = new Intent(host.activity, AirportInfoActivity.class);
            intent.putExtra("airport", host.activity.airport);
        } else {
            intent = new Intent(host.activity, MapActivity.class);
            // MapActivity has to recognise this action and build the fragment named by className,
            // so the string must match that fragment's fully qualified name.
            intent.setAction("com.velterio.skynav.ACTION_SHOW_FRAGMENT");
            intent.putExtra("airport", host.activity.airport);
            intent.putExtra("className", "com.velterio.skynav.ui.waypoints.AirportInfoFragment");
        }

        host.activity.startActivity(intent);
        // finish comes after startActivity, so the launch happens while this activity is still
        // alive.
        host.activity.finish();
    }
}
