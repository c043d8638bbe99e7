/*
 * Records the waypoint the user picked from a choice list and releases the planning thread waiting
 * on the fragment's latch. It then shows a progress dialog while the plan goes on building.
 */
package com.velterio.skynav.ui.waypoints;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.velterio.skynav.entities.Waypoint;

import java.util.List;

class WaypointChoiceListener implements DialogInterface.OnClickListener
{
	final QuickPlanDialogFragment fragment;
	final List waypoints;
	
	WaypointChoiceListener(QuickPlanDialogFragment quickPlanDialogFragment, List points)
	{
		fragment = quickPlanDialogFragment;
		waypoints = points;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The selection must be stored before countDown, so that the released thread reads it.
		fragment.selectedWaypoint = (Waypoint)waypoints.get(which);
		fragment.latch.countDown();
		fragment.progress = ProgressDialog.show(fragment.getActivity(), "Please Wait...", "Building flight plan", true, false);
	}
}
