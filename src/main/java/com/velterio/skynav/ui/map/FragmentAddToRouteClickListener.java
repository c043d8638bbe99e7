/*
 * Handles the add-to-route button for the fragment version of the quick info. It follows the same
 * steps as the activity's handler, but asks through a ConfirmDialogFragment shown by the
 * fragment's manager instead of an AlertDialog.
 */
package com.velterio.skynav.ui.map;

import android.util.Log;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.data.AirwayData;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.Waypoint;

class FragmentAddToRouteClickListener implements View.OnClickListener {
	final IntersectionQuickInfoFragment fragment;

	FragmentAddToRouteClickListener(IntersectionQuickInfoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		AirwayData airwayData = new AirwayData();
		Waypoint w = Application.getInstance().getActiveRoute()
				.getLastWaypoint();
		Intersection inter = fragment.mInt;
		try {
			// With no last waypoint, or one that shares no airway with the intersection, the
			// intersection is appended at once and the fragment is dismissed below.
			if (w == null || !airwayData.areWaypointsOnAirway(w, inter))
				Application.getInstance().getActiveRoute()
						.addWaypoint(fragment.mInt);
			else {
				new ConfirmDialogFragment()
						.setTitle("Airway Routing")
						.setMessage("Route via airway?")
						.setOnDialogResultListener(
								new AirwayDialogResultListener(this, w, inter))
						.show(fragment.getFragmentManager(), null);

				// Returns without dismissing, so the quick info stays visible;
				// AirwayDialogResultListener dismisses it once the user answers.
				return;
			}
			fragment.dismiss();
		} catch (Exception e) {
			Log.e("SkyNav", e.getMessage());
		}
	}

}
