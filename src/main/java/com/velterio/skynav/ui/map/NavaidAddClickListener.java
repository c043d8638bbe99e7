/*
 * Adds a navaid from its quick-info activity to the active route. If the last route waypoint and
 * the navaid share an airway, it first asks whether to route along that airway. "Yes" hands off to
 * AirwayConfirmListener for airway selection, and "No" goes to AddWaypointDialogListener, which
 * adds the navaid directly. Cancelling does nothing and leaves the activity open. Otherwise the
 * navaid is added at once and the activity finishes.
 */
package com.velterio.skynav.ui.map;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.data.AirwayData;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Waypoint;

class NavaidAddClickListener implements View.OnClickListener {
	final NavaidQuickInfoActivity activity;
	final Navaid navaid;
	
	NavaidAddClickListener(NavaidQuickInfoActivity activity, Navaid navaid) {
		this.activity = activity;
		this.navaid = navaid;
	}
	
	@Override
	public void onClick(View v) {
		// Check if the previous and current waypoints are connected by an airway
		AirwayData dal = new AirwayData();
		
		// Null when the route is empty, and then no airway check is made.
		Waypoint previous = Application.getInstance().getActiveRoute().getLastWaypoint();
		final Navaid current = navaid;
		
		try {
			// Any exception from the airway lookup or the route update is caught and logged, and
			// the activity stays open.
			if (previous != null && dal.areWaypointsOnAirway(previous, current)) {
    			AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
    			builder1.setTitle("Airway Routing");
    			builder1.setCancelable(true);
    			builder1.setPositiveButton("Yes", new AirwayConfirmListener(this, previous, current));
    			builder1.setNegativeButton("No", new AddWaypointDialogListener(this));
    			// A cancel through back or an outside tap leaves the route and the activity as
    			// they are.
    			builder1.setOnCancelListener(new NoOpCancelListener(this));
    			builder1.setMessage("Route via airway?");
    			
    			AlertDialog alert11 = builder1.create();
    			alert11.show();
    		}
    		else {
    			// Add the waypoint and close the activity
    			Application.getInstance().getActiveRoute().addWaypoint(navaid);
    			activity.finish();
    		}
		}
		catch (Exception ex) {
			Log.e("SkyNav", ex.getMessage());
		}
	}
}
