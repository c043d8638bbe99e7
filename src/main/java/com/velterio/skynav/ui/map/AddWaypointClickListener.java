/*
 * Dialog button handler that adds the intersection held by the enclosing listener to the active
 * route as a waypoint, then closes that listener's activity.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

import com.velterio.skynav.Application;

class AddWaypointClickListener implements DialogInterface.OnClickListener {

    final ActivityAddToRouteClickListener outer;

    AddWaypointClickListener(ActivityAddToRouteClickListener outer) {
        this.outer = outer;
    }


    public void onClick(DialogInterface dialog, int which) {
        Application.getInstance().getActiveRoute().addWaypoint(outer.intersection);
        outer.activity.finish();
    }
}
