/*
 * Shows the estimated local arrival time at the active route's next waypoint as 24-hour HH:mm, or
 * a placeholder when there is no next waypoint or no estimate.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.Waypoint;

import java.util.Date;
import java.util.Locale;

public class EtaLocalNextItem implements IHUDItem {
    @Override
    public String getLabel() {
        return "ETA NEXT";
    }

    @Override
    public String getValue() {
        Waypoint nextWaypoint = Application.getInstance().getActiveRoute().getNextWaypoint();

        if (nextWaypoint != null) {
            // getEte is asked about the next waypoint only, unlike the route ETA items, which use
            // the last waypoint.
            long ete = Application.getInstance().getActiveRoute().getEte(nextWaypoint);
            if (ete < Long.MAX_VALUE) {
                Date eta = new Date(System.currentTimeMillis() + ete * 1000);
                // ete seconds are scaled to milliseconds and added to now, and getHours and
                // getMinutes read the result in the default zone.
                return String.format(Locale.US, "%02d:%02d", eta.getHours(), eta.getMinutes());
            }
        }

        return "--:--";
    }

    @Override
    public String getSubValue() {
        return "";
    }

    @Override
    public boolean onTapped(Context context) {
        return false;
    }

    @Override
    public boolean onDoubleTapped(Context context) {
        return false;
    }
}
