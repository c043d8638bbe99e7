/*
 * Shows desired track, the magnetic course of the active route's current leg from its previous
 * waypoint to its next. The true bearing between the two waypoints goes through
 * LocationData.getMagneticTrack and is shown in whole degrees. Unlike the bearing item, it does
 * not read the current position at all.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;
import android.location.Location;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Waypoint;

import java.util.Locale;

public class DtkItem implements IHUDItem {
    /**
     * The conversion uses the first location's coordinates and altitude, which here are the
     * previous waypoint's.
     */
    private float getMagneticBearingBetween(Location lastLocation, Location destinationLocation) {
        float magneticBearing;

        // Calculate the bearing
        float bearing = lastLocation.bearingTo(destinationLocation);

        // Convert to magnetic bearing
        magneticBearing = LocationData.getMagneticTrack(
                lastLocation.getLatitude(),
                lastLocation.getLongitude(),
                lastLocation.getAltitude(),
                bearing);

        return magneticBearing;
    }

    @Override
    public String getLabel() {
        return "DTK";
    }

    @Override
    public String getValue() {
        Waypoint previousWaypoint = Application.getInstance().getActiveRoute().getPreviousWaypoint();
        Waypoint nextWaypoint = Application.getInstance().getActiveRoute().getNextWaypoint();

        String tempStr = "";
        // Both ends of the leg are needed; if either is missing, the placeholder is shown.
        if (nextWaypoint != null && previousWaypoint != null) {
            float route_course = getMagneticBearingBetween(previousWaypoint.getLocation(), nextWaypoint.getLocation());
            // The value is truncated and zero-padded to three digits, e.g. 45.9 becomes "045°M".
            tempStr = String.format(Locale.US,"%03d°M", (int) route_course);
        } else {
            tempStr = "---°M";
        }

        return tempStr;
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
