/*
 * Puts a chosen waypoint in place of the one being dragged in the active route. If the route
 * waypoint before the dragged one shares an airway with the chosen waypoint, the map view thread
 * shows a dialog instead. Otherwise the swap is done here and the drag state is cleared.
 */
package com.velterio.skynav.ui.map;

import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.data.AirwayData;
import com.velterio.skynav.entities.Waypoint;

class ReplaceWaypointRunnable implements Runnable {
    final WaypointOptionsClickListener host;
    final Waypoint waypoint;
    ReplaceWaypointRunnable(WaypointOptionsClickListener host, Waypoint waypoint) {
        this.host = host;
        this.waypoint = waypoint;
    }
    public void run() {
        AirwayData data = new AirwayData();
        try {
            // Check for airway
            if (Application.getInstance().getActiveRoute().getWaypointBefore(host.parent.mapHolder.mapView.draggedWaypoint) != null && data.areWaypointsOnAirway(waypoint, Application.getInstance().getActiveRoute().getWaypointBefore(host.parent.mapHolder.mapView.draggedWaypoint))) {
                host.parent.mapHolder.mapView.post(new MoveWaypointDialogRunnable(this));
            }
            else {
                // This is recorded before the dragged waypoint is removed. If it was the route's
                // previous waypoint, the replacement is then set as the next waypoint.
                boolean nextWaypoint = (Application.getInstance().getActiveRoute().getPreviousWaypoint() == host.parent.mapHolder.mapView.draggedWaypoint);
                // Inserting after the dragged waypoint and only then removing it keeps the
                // replacement in the same route position.
                Application.getInstance().getActiveRoute().addWaypointAfter(host.parent.mapHolder.mapView.draggedWaypoint, waypoint);
                Application.getInstance().getActiveRoute().removeWaypoint(host.parent.mapHolder.mapView.draggedWaypoint);
                if (nextWaypoint)
                    Application.getInstance().getActiveRoute().setNextWaypoint(waypoint);
                host.parent.mapHolder.mapView.pendingCoordinate = null;
                host.parent.mapHolder.mapView.draggedWaypoint = null;
                host.parent.mapHolder.mapView.pendingWaypoint = null;
            }
        }
        catch (Exception e) {
            // A failure is only logged, and in that case the three drag fields keep their values.
            Log.e("SkyNav", "Error: " + e.toString());
        }
    }
}
