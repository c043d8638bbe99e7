package com.velterio.skynav.ui.waypoints;

import com.velterio.skynav.entities.Waypoint;

// Provides a callback from the tab fragments so the parent can trigger a direct-to.
class WaypointDirectToRelay implements NearestWaypointsFragment.TabFragment.OnDirectToListener {

    /**
     * Parent that receives every direct-to raised by its tab fragments.
     */
    final NearestWaypointsFragment fragment;

    WaypointDirectToRelay(NearestWaypointsFragment nearestWaypointsFragment) {
        fragment = nearestWaypointsFragment;
    }

    @Override
    public void onDirectTo(Waypoint waypoint) {
        // The waypoint is passed on unchanged; the parent builds the new route.
        fragment.directToNewRoute(waypoint);
    }
}
