/*
 * Handles a tap in the user-waypoint quick-info activity by appending its waypoint to the active
 * route and finishing the activity.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

import com.velterio.skynav.Application;

class AddUserWaypointListener implements View.OnClickListener {
	
	final UserWaypointQuickInfoActivity activity;
	
	AddUserWaypointListener(UserWaypointQuickInfoActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		Application.getInstance().getActiveRoute().addWaypoint(activity.userWaypoint);
		activity.finish();
	}
}
