/*
 * Refreshes the distance/bearing text in the user-waypoint quick-info activity and re-posts itself
 * every second.
 */
package com.velterio.skynav.ui.map;

import android.widget.TextView;

import com.velterio.skynav.R;

class UserWaypointDistanceUpdater implements Runnable {
	
	final UserWaypointQuickInfoActivity activity;
	
	UserWaypointDistanceUpdater(UserWaypointQuickInfoActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		TextView txtDistBearing = (TextView)activity.findViewById(R.id.txtDistBearing);
		txtDistBearing.setText(activity.getDistBearingString(activity.userWaypoint));
		// Clearing any pending copy first keeps the loop at one update per second when run is
		// called again.
		activity.handler.removeCallbacks(this);
		activity.handler.postDelayed(this, 1000);
	}
	
}
