/*
 * Answers the "Route via airway?" confirmation raised by the navaid quick-info fragment. Accepting
 * opens airway selection for the two waypoints. Rejecting appends the navaid directly to the
 * active route and saves it. Both paths dismiss the fragment.
 */
package com.velterio.skynav.ui.map;

import com.velterio.skynav.Application;
import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.entities.Waypoint;

class AirwayRoutingDialogListener implements ConfirmDialogFragment.OnDialogResultListener {

    /**
     * Used only to reach the navaid fragment, for its activity, its navaid and dismissal.
     */
    final NavaidAirwayRouteClickListener navaidClickListener;
    final Waypoint fromWaypoint;
    final Waypoint toWaypoint;

    AirwayRoutingDialogListener(NavaidAirwayRouteClickListener navaidClickListener, Waypoint fromWaypoint, Waypoint toWaypoint) {
        this.navaidClickListener = navaidClickListener;
        this.fromWaypoint = fromWaypoint;
        this.toWaypoint = toWaypoint;
    }

    @Override
    public void onAccept() {
        // The airway picker is shown before dismissal, while the fragment's activity is still
        // reachable.
        AirwayUtility.showSelectAirwayDialogQuickInfo(navaidClickListener.navaidFragment.getActivity(), fromWaypoint, toWaypoint);
        navaidClickListener.navaidFragment.dismiss();
    }

    @Override
    public void onReject() {
        // The navaid is added as a plain waypoint, and the route is written to disk right away so
        // the change persists.
        Application.getInstance().getActiveRoute().addWaypoint(navaidClickListener.navaidFragment.mNavaid);
        Application.getInstance().getActiveRoute().saveRouteToDisk();
        navaidClickListener.navaidFragment.dismiss();
    }
}
