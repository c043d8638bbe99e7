/*
 * Handles the "Yes" button of the airway prompt. It opens the airway selection dialog for the two
 * waypoints that were found on a common airway.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

import com.velterio.skynav.entities.Waypoint;

class AirwayConfirmListener implements DialogInterface.OnClickListener {
	final NavaidAddClickListener parent;
	final Waypoint fromWaypoint;
	final Waypoint toWaypoint;
	
	AirwayConfirmListener(NavaidAddClickListener parent, Waypoint from, Waypoint to) {
		this.parent = parent;
		this.fromWaypoint = from;
		this.toWaypoint = to;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Leaves the quick-info activity open; what happens next depends on the airway dialog.
		AirwayUtility.showSelectAirwayDialogQuickInfo(parent.activity, fromWaypoint, toWaypoint);
	}
}
