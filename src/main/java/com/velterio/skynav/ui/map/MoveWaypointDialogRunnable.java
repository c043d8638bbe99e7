/*
 * ReplaceWaypointRunnable posts this when the target shares an airway with the route waypoint
 * before the dragged one. It shows the move-waypoint dialog, then clears the map view's three drag
 * fields.
 */
package com.velterio.skynav.ui.map;

class MoveWaypointDialogRunnable implements Runnable {
    final ReplaceWaypointRunnable host;
    MoveWaypointDialogRunnable(ReplaceWaypointRunnable host) { this.host = host; }
    public void run() {
        AirwayUtility.showMoveWaypointDialog(host.host.parent.mapHolder.mapView.getContext(), host.host.parent.mapHolder.mapView.draggedWaypoint, host.waypoint);
        host.host.parent.mapHolder.mapView.pendingCoordinate = null;
        host.host.parent.mapHolder.mapView.draggedWaypoint = null;
        host.host.parent.mapHolder.mapView.pendingWaypoint = null;
    }
}
