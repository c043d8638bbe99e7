/*
 * Removes the waypoint at a list position from the active route, refreshes the list, and rewrites
 * the route to route.obj in external storage so the change persists.
 */
package com.velterio.skynav.ui.routes;

import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.TouchListView;
import com.velterio.skynav.entities.Route;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

class WaypointRemoveListener implements TouchListView.RemoveListener {
	private final ActiveRouteFragmentV2 fragment;

	WaypointRemoveListener(ActiveRouteFragmentV2 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void remove(int which) {
		Route route = Application.getInstance().getActiveRoute();
		route.removeWaypoint(route.waypoints.get(which));

		((ActiveRouteFragmentV2.RouteWaypointAdapter) fragment.getListAdapter()).notifyDataSetChanged();

		// Now we have to persist the active route again
		try {
			// Write errors are only logged, so the on-screen removal stands even if the saved file
			// keeps the old route.
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(Application.getInstance().externalDir
					+ "/route.obj"));
			oos.writeObject(Application.getInstance().getActiveRoute());
			oos.close();
		} catch (Exception e) {
			Log.e("SkyNav", e.toString());
		}
	}

}
