/*
 * Handles the "No" answer by adding the VOR straight onto the active route with no airway, then
 * closing the info screen unless it is embedded in the map.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.DialogInterface;

import com.velterio.skynav.Application;
import com.velterio.skynav.ui.map.MapActivity;

class AirwayRouteDeclineListener implements
		DialogInterface.OnClickListener {

	final VorAddToRouteListener owner;
	
	AirwayRouteDeclineListener(VorAddToRouteListener owner) {
		this.owner = owner;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		Application.getInstance().getActiveRoute().addWaypoint(owner.fragment.vor);
    	if (!(owner.fragment.getActivity() instanceof MapActivity)) owner.fragment.getActivity().finish();
	}
	
}
