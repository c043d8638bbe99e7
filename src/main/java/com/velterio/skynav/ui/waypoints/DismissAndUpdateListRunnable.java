/*
 * Closes the builder activity's progress dialog, printing and ignoring any error so the next step
 * still runs. Then it shows the waypoint selection dialog with the stored title and items.
 */
package com.velterio.skynav.ui.waypoints;

import java.util.ArrayList;

class DismissAndUpdateListRunnable implements Runnable {
	final FlightPlanBuilder parent;
	final String title;
	final ArrayList items;

	DismissAndUpdateListRunnable(FlightPlanBuilder parent, String title, ArrayList items) {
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
