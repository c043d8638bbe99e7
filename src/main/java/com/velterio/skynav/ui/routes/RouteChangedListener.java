/*
 * Called back by the quick plan dialog after it changes the route: it builds a fresh waypoint
 * adapter over the active route's waypoint list and installs it on the fragment's list, replacing
 * the old adapter.
 */
package com.velterio.skynav.ui.routes;

import android.widget.ArrayAdapter;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.waypoints.QuickPlanDialogFragment;

class RouteChangedListener implements QuickPlanDialogFragment.OnRouteChangedListener {
	private final QuickPlanClickListener owner;

	RouteChangedListener(QuickPlanClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onRouteChanged() {
		ArrayAdapter<Waypoint> adapter = owner.fragment.new RouteWaypointAdapter(owner.fragment.getActivity(),
				R.layout.active_route_row_v2, Application.getInstance().getActiveRoute().waypoints);
		adapter.setNotifyOnChange(true);
		owner.fragment.setListAdapter(adapter);
	}
}
