/*
 * Passes a "direct to" tap from a nearest-airports row to the fragment's listener, taking the
 * target waypoint from the button's tag.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;
import android.widget.Button;

import com.velterio.skynav.entities.Waypoint;

class DirectToButtonListener implements View.OnClickListener {

	final NearestAirportsFragment.AirportAdapter holder;
	
	DirectToButtonListener(NearestAirportsFragment.AirportAdapter holder) {
		this.holder = holder;
	}
	
	public void onClick(View v) {
		// The tag must hold a Waypoint, or this cast throws.
		final Waypoint wpt = (Waypoint)((Button)v).getTag();
		holder.fragment.mListener.onDirectTo(wpt);
	}
	
}
