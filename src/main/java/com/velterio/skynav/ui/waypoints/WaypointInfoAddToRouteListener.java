/*
 * Adds the waypoint shown in WaypointInfoActivity to the active route and closes that activity.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;

import com.velterio.skynav.Application;

class WaypointInfoAddToRouteListener implements View.OnClickListener {

	final WaypointInfoActivity activity;
	
	WaypointInfoAddToRouteListener(WaypointInfoActivity activity) {
		this.activity = activity;
	}
	
	public void onClick(View v) {
        Application.getInstance().getActiveRoute().addWaypoint(activity.waypoint);
        activity.finish();
	}
	
}
