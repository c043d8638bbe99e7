/*
 * Handles a tap in the user-waypoint quick-info fragment by appending that waypoint to the active
 * route, then dismissing the fragment.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

import com.velterio.skynav.Application;

class AddUserWaypointFragmentListener implements View.OnClickListener {
	final UserWaypointQuickInfoFragment fragment;
	
	AddUserWaypointFragmentListener(UserWaypointQuickInfoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		// Unlike the airport listener, this one does not save the route to disk after adding.
		Application.getInstance().getActiveRoute().addWaypoint(fragment.mWaypoint);
		fragment.dismiss();
	}
}
