/*
 * Opens the procedures view for the quick info activity's airport and closes that activity. On a
 * large screen it sends MapActivity a show-fragment action naming the airport info fragment class,
 * so the map activity hosts it in its own frame. Otherwise it starts the standalone airport info
 * activity.
 */
package com.velterio.skynav.ui.map;

import android.content.Intent;
import android.view.View;

import com.velterio.skynav.Utility;
import com.velterio.skynav.ui.waypoints.AirportInfoActivity;

class AirportProceduresClickListener implements View.OnClickListener {

    final AirportQuickInfoUpdater host;

    AirportProceduresClickListener(AirportQuickInfoUpdater host) {
        this.host = host;
    }

    public void onClick(View view) {

        Intent intent;

        if (Utility.isLargeScreen(true)) {
            intent = new Intent(host.activity, MapActivity.class);
            intent.setAction("com.velterio.skynav.ACTION_SHOW_FRAGMENT");
            // Both paths pass showProcedures as true with the airport, so the receiving screen
            // opens on its procedures.
            intent.putExtra("showProcedures", true);
            intent.putExtra("airport", host.activity.airport);
            intent.putExtra("className", "com.velterio.skynav.ui.waypoints.AirportInfoFragment");
            host.activity.startActivity(intent);
            host.activity.finish();
        } else {
            intent = new Intent(host.activity, AirportInfoActivity.class);
            intent.putExtra("showProcedures", true);
            intent.putExtra("airport", host.activity.airport);
            host.activity.startActivity(intent);
        }

        host.activity.finish();
    }
}
