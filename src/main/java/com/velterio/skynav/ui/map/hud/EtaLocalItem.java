/*
 * Shows the estimated arrival time at the active route's last waypoint in the device's local time,
 * as 24-hour HH:mm with no zone suffix.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.Waypoint;

import java.util.Date;
import java.util.Locale;

public class EtaLocalItem implements IHUDItem {
    @Override
    public String getLabel() {
        return "ETA";
    }

    @Override
    public String getValue() {
        Waypoint[] waypoints = Application.getInstance().getActiveRoute().getWaypoints();
        if (waypoints.length > 0) {
            // A result of Long.MAX_VALUE from getEte is treated as no estimate and falls through
            // to the placeholder.
            long ete = Application.getInstance().getActiveRoute().getEte(waypoints[waypoints.length - 1]);
            if (ete < Long.MAX_VALUE) {
                Date eta = new Date(System.currentTimeMillis() + ete * 1000);
                // Date.getHours and getMinutes use the default time zone, so the result follows
                // the device zone; e.g. an ete of 1800 adds thirty minutes to now.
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
