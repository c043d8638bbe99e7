/*
 * Handles a choice in an airway-name list dialog by adding that airway's segment between two fixed
 * waypoints to the route.
 */
package com.velterio.skynav.ui.map;

import android.content.Context;
import android.content.DialogInterface;

import com.velterio.skynav.entities.Waypoint;

import java.util.List;

final class AirwayAddDialogListener implements DialogInterface.OnClickListener {

    /**
     * Raw list of airway names; it must hold Strings in the same order as the dialog's items,
     * because the clicked index is used as a position in it.
     */
    final List airwayNames;
    final Context context;
    final Waypoint startWaypoint;
    final Waypoint endWaypoint;

    AirwayAddDialogListener(List airwayNames, Context context, Waypoint start, Waypoint end) {
        this.airwayNames = airwayNames;
        this.context = context;
        this.startWaypoint = start;
        this.endWaypoint = end;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An index of 0 picks the first name shown, and so on.
        String airwayName = (String) airwayNames.get(which);
        AirwayUtility.addAirwayToRoute(context, airwayName, startWaypoint, endWaypoint);
    }
}
