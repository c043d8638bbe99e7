/*
 * Refreshes the distance/bearing text in the navaid quick-info activity and re-posts itself every
 * second.
 */
package com.velterio.skynav.ui.map;

import android.widget.TextView;

import com.velterio.skynav.R;

class NavaidDistanceUpdater implements Runnable {
	
	final NavaidQuickInfoActivity activity;
	
	NavaidDistanceUpdater(NavaidQuickInfoActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		TextView txtDistBearing = (TextView)activity.findViewById(R.id.txtDistBearing);
		txtDistBearing.setText(activity.getDistBearingString(activity.navaid));
		// Removing before posting keeps a single pending copy, so repeated runs never stack up
		// into faster updates.
		activity.handler.removeCallbacks(this);
		activity.handler.postDelayed(this, 1000);
	}
}
