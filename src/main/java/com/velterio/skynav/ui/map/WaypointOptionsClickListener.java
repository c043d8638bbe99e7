/*
 * Acts on a choice in the Waypoint Options dialog for the waypoint dragged on the map. The first
 * rows are fixed actions, two when the view is dirty and three otherwise; they edit the active
 * route and then clear the view's drag state. Any later row picks a nearby waypoint, which
 * ReplaceWaypointRunnable applies on a new thread.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;

class WaypointOptionsClickListener implements DialogInterface.OnClickListener {

    final ShowWaypointOptionsRunnable parent;

    WaypointOptionsClickListener(ShowWaypointOptionsRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // A failed dismiss is only printed, so the choice is still acted on.
        try {
            dialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The value of which counts from the top of the dialog, fixed rows first.
        if ((parent.owner.view.dirty && which < 2) || (!parent.owner.view.dirty && which < 3)) {

            int index = which;

            // Row 0 makes a USERWP user waypoint at the dragged point's coordinates and inserts it
            // after the dragged one before removing it, so the new waypoint takes the same place
            // in the route.
            if (index == 0) {
                // Replace the waypoint in the route with a user waypoint at its coordinates

                Route route = Application.getInstance().getActiveRoute();
                Waypoint waypoint = new UserWaypoint();
                waypoint.setCoordinates(new Coordinate(
                        parent.owner.view.draggedWaypoint.getCoordinates().x,
                        parent.owner.view.draggedWaypoint.getCoordinates().y));
                waypoint.setName("USERWP");
                // Read before the route changes; when the dragged waypoint was the previous one,
                // the replacement becomes the next waypoint afterwards.
                boolean wasPrevious = Application.getInstance().getActiveRoute().getPreviousWaypoint() == parent.owner.view.draggedWaypoint;
                route.addWaypointAfter(parent.owner.view.draggedWaypoint,
                        waypoint);
                route.removeWaypoint(parent.owner.view.draggedWaypoint);

                if (wasPrevious)
                    route.setNextWaypoint(waypoint);

            } else if (index == 1) {
                // Row 1 removes the dragged waypoint from the route.
                Application.getInstance().getActiveRoute().removeWaypoint(parent.owner.view.draggedWaypoint);
            } else if (index == 2) {
                // Row 2 is reached only when the view is not dirty. The dragged waypoint takes the
                // pending coordinate, pendingWaypoint is inserted after it, and the dragged
                // waypoint is then removed.
                parent.owner.view.draggedWaypoint.setCoordinates(parent.owner.view.pendingCoordinate);
                if (!parent.owner.view.dirty)
                    Application.getInstance().getActiveRoute().addWaypointAfter(
                            parent.owner.view.draggedWaypoint, parent.owner.view.pendingWaypoint);
                Application.getInstance().getActiveRoute().removeWaypoint(
                        parent.owner.view.draggedWaypoint);
            }

            // Clearing the three drag fields ends the drag after each fixed action.
            parent.owner.view.pendingCoordinate = null;
            parent.owner.view.draggedWaypoint = null;
            parent.owner.view.pendingWaypoint = null;

        } else {
            // Subtracting the number of fixed rows maps the row to its waypoint: with 5 labels and
            // 2 waypoints there are 3 fixed rows, so row 4 gives 4 - (5 - 2) = 1.
            int index = which - (parent.labels.size() - parent.waypoints.size());
            Waypoint waypoint = (Waypoint) parent.
                    waypoints.get(index);

            if (waypoint == null) {
                return;
            }

            // The replacement runs on a new thread, and the drag fields are not cleared on this
            // path.
            new Thread(new ReplaceWaypointRunnable(this, waypoint)).start();
        }
    }
}
