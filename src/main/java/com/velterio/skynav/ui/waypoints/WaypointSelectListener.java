/*
 * Completes the selection handshake that FlightPlanBuilder waits on: it stores the tapped
 * waypoint, releases the latch and shows a progress dialog while the build continues.
 */
package com.velterio.skynav.ui.waypoints;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.velterio.skynav.entities.Waypoint;

import java.util.List;

class WaypointSelectListener implements DialogInterface.OnClickListener {

	final QuickPlanActivity activity;
	final List waypoints;
	
	WaypointSelectListener(QuickPlanActivity activity, List waypoints)
	{
		this.activity = activity;
		this.waypoints = waypoints;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.selectedWaypoint = (Waypoint) waypoints.get(which);
		// The selection is set before countDown because the waiting thread reads it as soon as it
		// is released.
		activity.latch.countDown();
		activity.progressDialog = ProgressDialog.show(activity, "Please Wait...", "Building flight plan", true, false);
	}

}
