/*
 * Handles the add-to-route button on an intersection's quick-info screen. onClick reads the active
 * route's last waypoint. If there is none, or it shares no airway with the intersection, the
 * intersection is appended and the screen closes. Otherwise a cancelable dialog asks whether to
 * route via airway, and its Yes, No and cancel actions go to three listener objects that each hold
 * a reference back to this one.
 */
package com.velterio.skynav.ui.map;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.data.AirwayData;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.Waypoint;

class ActivityAddToRouteClickListener implements View.OnClickListener {
	final IntersectionQuickInfoActivity activity;
	final Intersection intersection;

	ActivityAddToRouteClickListener(IntersectionQuickInfoActivity activity, Intersection _intersection) {
		this.activity = activity;
		this.intersection = _intersection;
	}

	@Override
	public void onClick(View v) {
		AirwayData airwayData = new AirwayData();
		Waypoint w = Application.getInstance().getActiveRoute().getLastWaypoint();
		Intersection inter = intersection;
		try {
			// Any exception from the airway check or the route change is only logged, and the
			// screen stays open.
			if (w == null || !airwayData.areWaypointsOnAirway(w, inter)) {
				Application.getInstance().getActiveRoute().addWaypoint(intersection);
				activity.finish();
			} else {
				final Waypoint lastWaypoint = w;
				final Intersection _inter = inter;

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Airway Routing");
				builder.setCancelable(true);

				builder.setPositiveButton("Yes", new AirwayDialogClickListener(this, lastWaypoint, _inter));

				builder.setNegativeButton("No", new AddWaypointClickListener(this));

				builder.setOnCancelListener(new AirwayRoutingCancelListener(this));

				builder.setMessage("Route via airway?");

				AlertDialog dlg = builder.create();
				dlg.show();
			}
		} catch (Exception e) {
			Log.e("SkyNav", e.getMessage());
		}
	}
}
