/*
 * Handles a choice from a dialog listing airway names by adding the chosen airway to the route
 * between two waypoints through AirwayUtility.addAirwayToRoute. It uses the activity, names and
 * endpoints captured when the listener was built.
 */
package com.velterio.skynav.ui.map;

import android.app.Activity;
import android.content.DialogInterface;

import com.velterio.skynav.entities.Waypoint;

import java.util.List;

final class AirwayRouteClickListener implements DialogInterface.OnClickListener {
    final List airwayNames;
    final Activity activity;
    final Waypoint fromWaypoint;
    final Waypoint toWaypoint;

    AirwayRouteClickListener(List airwayNames, Activity activity, Waypoint fromWaypoint, Waypoint toWaypoint) {
        this.airwayNames = airwayNames;
        this.activity = activity;
        this.fromWaypoint = fromWaypoint;
        this.toWaypoint = toWaypoint;
    }

    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped item's index, so airwayNames must hold names in the same order the
        // dialog shows them; each entry is cast to String.
        String selectedAirway = (String) airwayNames.get(which);
        AirwayUtility.addAirwayToRoute(activity, selectedAirway, fromWaypoint, toWaypoint);
    }
}
