/*
 * Click handler for the airport quick info screen: it asks the activity to navigate to its loaded
 * airport, then closes that activity.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

class AirportActionClickListener implements View.OnClickListener {

    final AirportQuickInfoUpdater host;

    AirportActionClickListener(AirportQuickInfoUpdater host) {
        this.host = host;
    }

    public void onClick(View view) {
        host.activity.navigateToAirport(host.activity.airport);
        host.activity.finish();
    }
}
