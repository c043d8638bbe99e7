/*
 * On a dialog button press, opens the airway selection dialog for the stored pair of waypoints. It
 * uses the activity of the parent listener's fragment as context. The pair is fixed when the
 * listener is built.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.DialogInterface;

import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.AirwayUtility;

class ShowAirwayDialogListener implements DialogInterface.OnClickListener {
	final AddIntersectionClickListener parent;
	final Waypoint fromWaypoint;
	final Waypoint toWaypoint;

	ShowAirwayDialogListener(AddIntersectionClickListener parent, Waypoint fromWaypoint, Waypoint toWaypoint) {

		this.parent = parent;
		this.fromWaypoint = fromWaypoint;
		this.toWaypoint = toWaypoint;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		AirwayUtility.showSelectAirwayDialogQuickInfo(this.parent.fragment.getActivity(), this.fromWaypoint, this.toWaypoint);
	}
}
