/*
 * Adds the VOR shown in a VORInfoFragment to the active route. When the route already has a last
 * waypoint and AirwayData reports both points on an airway, it asks whether to route via the
 * airway and leaves the outcome to the Yes, No and cancel listeners; otherwise it adds the VOR
 * directly and closes the info screen unless it is the map.
 */
package com.velterio.skynav.ui.waypoints;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.data.AirwayData;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.MapActivity;

class VorAddToRouteListener implements View.OnClickListener {

	final VORInfoFragment fragment;
	
	VorAddToRouteListener(VORInfoFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
		AirwayData data = new AirwayData();
		Waypoint leg1 = Application.getInstance().getActiveRoute().getLastWaypoint();
		Navaid leg2 = fragment.vor;
		
		try {
			// An empty route has no last waypoint, so the airway check is skipped and the VOR
			// becomes the first entry.
			if ((leg1 != null) && data.areWaypointsOnAirway(leg1, leg2)) {
		    	AlertDialog.Builder b = new AlertDialog.Builder(fragment.getActivity());
		    	b.setTitle("Airway Routing");
		        b.setCancelable(true);
	 			b.setPositiveButton("Yes", new AirwayRouteConfirmListener(this, leg1, leg2));
	 			b.setNegativeButton("No", new AirwayRouteDeclineListener(this));
	 			b.setOnCancelListener(new VorAirwayDialogCancelListener(this));				
	 			b.setMessage("Route via airway?");
	 			b.create().show();
			} else {
		    	Application.getInstance().getActiveRoute().addWaypoint(fragment.vor);
		    	if (!(fragment.getActivity() instanceof MapActivity)) fragment.getActivity().finish();
			}
		} catch (Exception ex) {
	    	// A failure in the airway check is only logged, and the VOR is not added.
	    	Log.e("SkyNav", ex.getMessage());
		}	
	}
	
}
