/*
 * Shows the estimated arrival time at the active route's next waypoint in UTC with a Z suffix, by
 * adding that waypoint's estimated time en route to the current clock.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.Waypoint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EtaNextItem implements IHUDItem {
    @Override
    public String getLabel() {
        return "ETA NEXT";
    }

    @Override
    public String getValue() {
        Waypoint nextWaypoint = Application.getInstance().getActiveRoute().getNextWaypoint();

        if (nextWaypoint != null) {
            long ete = Application.getInstance().getActiveRoute().getEte(nextWaypoint);

            // A result of Long.MAX_VALUE is treated as no estimate, and the placeholder is
            // returned.
            if (ete < Long.MAX_VALUE) {
                // ete is in seconds, so it is multiplied by 1000 before adding to the millisecond
                // clock; 600 gives ten minutes from now.
                Date eta = new Date(System.currentTimeMillis() + ete * 1000);

                SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.US);
                // UTC is forced so the time matches the Z suffix regardless of the device zone.
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                String etaStr = fmt.format(eta);

                return etaStr + "Z";
            }
        }
        return "--:--Z";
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
