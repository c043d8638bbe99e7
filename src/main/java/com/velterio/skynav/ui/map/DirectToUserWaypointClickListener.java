/*
 * Handles a tap in the user-waypoint quick-info fragment by setting a direct-to course to its
 * waypoint and dismissing the fragment.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

class DirectToUserWaypointClickListener implements View.OnClickListener {
	final UserWaypointQuickInfoFragment fragment;
	
	DirectToUserWaypointClickListener(UserWaypointQuickInfoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		fragment.directTo(fragment.mWaypoint);
		fragment.dismiss();
	}
}
