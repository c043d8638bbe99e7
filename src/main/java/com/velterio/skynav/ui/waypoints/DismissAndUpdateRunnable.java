/*
 * Dismisses the builder activity's progress dialog, ignoring any failure, then opens the waypoint
 * selection dialog with the stored title and list of items.
 */
package com.velterio.skynav.ui.waypoints;

import java.util.List;

class DismissAndUpdateRunnable implements Runnable {
	final FlightPlanBuilder parent;
	final String title;
	final List items;

	DismissAndUpdateRunnable(FlightPlanBuilder parent, String title, List items) {
		this.parent = parent;
		this.title = title;
		this.items = items;
	}

	@Override
	public void run() {

		try {this.parent.activity.progressDialog.dismiss();} catch (Exception e) {e.printStackTrace();}

		this.parent.activity.showSelectWaypointDialog(this.title, this.items);
	}
}
