/*
 * Receives the user's answer to the fragment's airway-routing question.
 */
package com.velterio.skynav.ui.map;

import com.velterio.skynav.Application;
import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.entities.Waypoint;

class AirwayDialogResultListener implements ConfirmDialogFragment.OnDialogResultListener {
	final FragmentAddToRouteClickListener owner;
	final Waypoint lastWaypoint, intersection;

	AirwayDialogResultListener(FragmentAddToRouteClickListener owner, Waypoint lastWaypoint, Waypoint intersection) {
		this.owner = owner;
		this.lastWaypoint = lastWaypoint;
		this.intersection = intersection;
	}

	@Override
	public void onAccept() {
		// Yes opens the airway selection dialog for the leg from the last waypoint to the
		// intersection, using the fragment's activity, then closes the fragment.
		AirwayUtility.showSelectAirwayDialogQuickInfo(owner.fragment.getActivity(), lastWaypoint, intersection);
		owner.fragment.dismiss();
	}

	@Override
	public void onReject() {
		// No appends the fragment's current intersection directly, without airway routing.
		Application.getInstance().getActiveRoute().addWaypoint(owner.fragment.mInt);
		owner.fragment.dismiss();
	}
}
