/*
 * Closes the user waypoint editor on click without calling any save method.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;

class FinishEditClickListener implements View.OnClickListener {
	final EditUserWaypointActivity activity;

	FinishEditClickListener(EditUserWaypointActivity activity) {

		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.finish();
	}
}
