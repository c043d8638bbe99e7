/*
 * Shows the short name of the active route's next waypoint in a HUD field labelled NEXT. A tap
 * opens a quick-info dialog when that waypoint is an airport or a navaid. Both methods look up the
 * route again on every call, so they follow route changes.
 */
package com.velterio.skynav.ui.map.hud;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.AirportQuickInfoFragment;
import com.velterio.skynav.ui.map.NavaidQuickInfoFragment;

public class NextWaypointItem implements IHUDItem {
    public String getLabel() {
        return "NEXT";
    }

    public String getSubValue() {
        return "";
    }

    public String getValue() {
        Route activeRoute = Application.getInstance().getActiveRoute();
        // With no active route or no next waypoint, dashes are shown instead.
        Waypoint nextWaypoint = (activeRoute != null) ? activeRoute.getNextWaypoint() : null;

        if (nextWaypoint != null) {
            return nextWaypoint.getShortName();
        } else {
            return "----";
        }
    }

    public boolean onDoubleTapped(Context context) {
        return false;
    }

    public boolean onTapped(Context context) {
        Route activeRoute = Application.getInstance().getActiveRoute();
        Waypoint nextWaypoint = (activeRoute != null) ? activeRoute.getNextWaypoint() : null;

        // Showing a dialog needs an Activity's fragment manager, so with any other context the tap
        // is left unhandled.
        if (!(context instanceof Activity)) {
            return false;
        }

        DialogFragment frag = null;

        if (nextWaypoint instanceof Airport) {
            frag = AirportQuickInfoFragment.newInstance((Airport)nextWaypoint);
        } else if (nextWaypoint instanceof Navaid) {
            frag = NavaidQuickInfoFragment.newInstance((Navaid)nextWaypoint);
        }

        // A missing waypoint, or one that is neither an airport nor a navaid, opens nothing, yet
        // the tap still counts as handled.
        if (frag != null) {
            frag.show(((Activity)context).getFragmentManager(), "quick_info");
        }

        return true;
    }
}
