/*
 * Handles the "Yes" answer to the airway-routing question by opening the airway picker for the leg
 * from the route's last waypoint to the chosen VOR, using the owning fragment's activity.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.DialogInterface;

import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.AirwayUtility;

class AirwayRouteConfirmListener implements
		DialogInterface.OnClickListener {

	final VorAddToRouteListener owner;
	final Waypoint from;
	final Waypoint to;
	
	AirwayRouteConfirmListener(VorAddToRouteListener owner, Waypoint from, Waypoint to) {
		this.owner = owner;
		this.from = from;
		this.to = to;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		AirwayUtility.showSelectAirwayDialogQuickInfo(owner.fragment.getActivity(), from, to);
	}
	
}
