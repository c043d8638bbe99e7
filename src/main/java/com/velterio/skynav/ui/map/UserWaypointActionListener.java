/*
 * Handles the direct-to button in the user-waypoint quick-info activity: sets a course to that
 * waypoint and finishes the activity.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

class UserWaypointActionListener implements View.OnClickListener {
	
	final UserWaypointQuickInfoActivity activity;
	
	UserWaypointActionListener(UserWaypointQuickInfoActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.directTo(activity.userWaypoint);
		activity.finish();
	}
}
