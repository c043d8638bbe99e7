/*
 * Moves a dragged waypoint to its new list position in the active route, repairs which waypoint is
 * next, refreshes the list and serializes the route to route.obj in external storage.
 */
package com.velterio.skynav.ui.routes;

import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.TouchListView;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Waypoint;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * Listener to handle drop events.
 */
class WaypointDropListener implements TouchListView.DropListener {
	private final ActiveRouteFragmentV2 fragment;

	WaypointDropListener(ActiveRouteFragmentV2 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void drop(int from, int to) {
		Route route = Application.getInstance().getActiveRoute();
		Waypoint toMove = route.waypoints.get(from);
		boolean wasNextWp = route.getNextWaypoint() == toMove;
		// True when the first waypoint is dragged while the second is next; the second branch
		// below then sets whatever now sits in position 1 as next.
		boolean ignoredGs = from == 0 && route.waypoints.size() > 1 && route.waypoints.get(1) == route.getNextWaypoint();

		// Adjust indexes first
		route.removeWaypoint(toMove);
		route.addWaypoint(to, toMove);

		// Set the active next waypoint if necessary
		if (wasNextWp && to != 0) {
			route.setNextWaypoint(toMove);
		} else if ((wasNextWp && route.waypoints.size() > 1) || (!wasNextWp && ignoredGs)) {
			route.setNextWaypoint(route.waypoints.get(1));
		}

		((ActiveRouteFragmentV2.RouteWaypointAdapter) fragment.getListAdapter()).notifyDataSetChanged();

		// Now we have to persist the active route again
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(Application.getInstance().externalDir
					+ "/route.obj"));
			oos.writeObject(Application.getInstance().getActiveRoute());
			oos.close();
		} catch (Exception e) {
			Log.e("SkyNav", e.toString());
		}
	}
}
