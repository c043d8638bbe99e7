/*
 * Moves a waypoint within the active route when the user confirms a dialog. It inserts the
 * waypoint relative to an anchor waypoint, removes the moved waypoint, and saves the route to
 * disk.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.Waypoint;

final class WaypointReplaceDialogListener implements DialogInterface.OnClickListener {

    /**
     * The waypoint being relocated.
     */
    final Waypoint movedWaypoint;
    /**
     * The route waypoint that positions the insertion.
     */
    final Waypoint anchorWaypoint;

    WaypointReplaceDialogListener(Waypoint movedWaypoint, Waypoint anchorWaypoint) {
        this.movedWaypoint = movedWaypoint;
        this.anchorWaypoint = anchorWaypoint;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Add at new location
        Application.getInstance().getActiveRoute().addWaypointAfter(movedWaypoint, anchorWaypoint);

        // The insert happens before the removal, and the save comes last, so the disk copy
        // reflects both changes.
        Application.getInstance().getActiveRoute().removeWaypoint(movedWaypoint);
        Application.getInstance().getActiveRoute().saveRouteToDisk();
    }
}
