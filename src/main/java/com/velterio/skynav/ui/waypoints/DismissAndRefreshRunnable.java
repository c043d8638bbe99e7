/*
 * Dismisses the builder activity's progress dialog, ignoring any error from it, then hands the
 * parent's route and reroute flag to finishRouteBuild.
 */
package com.velterio.skynav.ui.waypoints;

class DismissAndRefreshRunnable implements Runnable {
	final FlightPlanBuilder parent;

	DismissAndRefreshRunnable(FlightPlanBuilder parent) {
		this.parent = parent;
	}

	@Override
	public void run() {

		try {this.parent.activity.progressDialog.dismiss();} catch (Exception e) {e.printStackTrace();}

		this.parent.activity.finishRouteBuild(this.parent.route, this.parent.reroute);
	}
}
