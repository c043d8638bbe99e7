/*
 * Handles the "No" button of the airway prompt that NavaidAddClickListener shows. It adds the
 * navaid as a plain waypoint, without airway routing, and closes the quick-info activity.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

import com.velterio.skynav.Application;

class AddWaypointDialogListener implements DialogInterface.OnClickListener {
	final NavaidAddClickListener parent;
	
	AddWaypointDialogListener(NavaidAddClickListener parent) {
		this.parent = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Add the waypoint and close the activity
		Application.getInstance().getActiveRoute().addWaypoint(parent.navaid);
		parent.activity.finish();
	}
}
