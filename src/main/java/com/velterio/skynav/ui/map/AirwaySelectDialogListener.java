/*
 * Handles a dialog click by opening airway selection around a route waypoint. The previous
 * waypoint is looked up in the active route when the click happens.
 */
package com.velterio.skynav.ui.map;

import android.content.Context;
import android.content.DialogInterface;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.Waypoint;

final class AirwaySelectDialogListener implements DialogInterface.OnClickListener {

    final Waypoint waypoint;
    final Context context;
    final Waypoint nextWaypoint;

    AirwaySelectDialogListener(Waypoint waypoint, Context context, Waypoint nextWaypoint) {
        this.waypoint = waypoint;
        this.context = context;
        this.nextWaypoint = nextWaypoint;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The lookup is done here rather than in the constructor, so route edits made after the
        // dialog opened are reflected.
        Waypoint prevWaypoint = Application.getInstance().getActiveRoute().getWaypointBefore(waypoint);

        // The index of the clicked item is ignored; any click leads to the same selection dialog.
        AirwayUtility.showSelectAirwayDialog(context, waypoint, prevWaypoint, nextWaypoint);
    }
}
