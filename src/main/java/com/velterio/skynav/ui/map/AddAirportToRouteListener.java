/*
 * Handles a tap in the airport quick-info fragment. It appends the shown airport to the active
 * route and closes the fragment.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

import com.velterio.skynav.Application;

class AddAirportToRouteListener implements View.OnClickListener {
	final AirportQuickInfoFragment fragment;
	
	AddAirportToRouteListener(AirportQuickInfoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		Application.getInstance().getActiveRoute().addWaypoint(fragment.mAirport);
		// Saves the route to disk right after the add, so the new waypoint is written out before
		// the fragment goes away.
		Application.getInstance().getActiveRoute().saveRouteToDisk();
		fragment.dismiss();
	}
}
