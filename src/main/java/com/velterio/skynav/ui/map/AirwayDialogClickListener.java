/*
 * Dialog button handler that stores a from waypoint and a to waypoint and, when pressed, opens the
 * airway selection dialog for that pair on the enclosing listener's activity.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

import com.velterio.skynav.entities.Waypoint;

class AirwayDialogClickListener implements DialogInterface.OnClickListener {

    final Waypoint from;
    final Waypoint to;
    final ActivityAddToRouteClickListener outer;

    AirwayDialogClickListener(ActivityAddToRouteClickListener outer, Waypoint from, Waypoint to) {
        this.outer = outer;
        this.from = from;
        this.to = to;
    }


    /**
     * The pressed button does not matter; every press opens the same dialog.
     */
    public void onClick(DialogInterface dialog, int which) {
        AirwayUtility.showSelectAirwayDialogQuickInfo(outer.activity, from, to);
    }
}
