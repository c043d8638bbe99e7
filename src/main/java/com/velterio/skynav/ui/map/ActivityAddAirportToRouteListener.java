/*
 * Click handler of the airport quick-info activity, reached through AirportQuickInfoUpdater's
 * activity.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

import com.velterio.skynav.Application;

/**
 * Adds the shown airport to the active route, then closes the quick-info activity.
 */
class ActivityAddAirportToRouteListener implements View.OnClickListener {

    final AirportQuickInfoUpdater host;

    ActivityAddAirportToRouteListener(AirportQuickInfoUpdater host) {
        this.host = host;
    }

    public void onClick(View view) {
        // The route is held by the Application singleton, so the change outlives the activity
        // finished next.
        Application.getInstance().getActiveRoute().addWaypoint(host.activity.airport);
        // Finishing hands control back to the screen below.
        host.activity.finish();
    }
}
