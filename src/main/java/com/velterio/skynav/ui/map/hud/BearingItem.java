/*
 * Shows the magnetic bearing from the current position to the active route's next waypoint. The
 * true bearing from Location.bearingTo is passed, with the current latitude, longitude and
 * altitude, to LocationData.getMagneticTrack, and the result is shown as whole degrees.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;
import android.location.Location;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Waypoint;

import java.util.Locale;

public class BearingItem implements IHUDItem {
    /**
     * Only lastLocation's coordinates and altitude go to getMagneticTrack, so the conversion is
     * made for the starting point, not the destination.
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
        return "BEARING";
    }

    @Override
    public String getValue() {
        Waypoint nextWaypoint = Application.getInstance().getActiveRoute().getNextWaypoint();

        String tempStr = "";
        if (nextWaypoint != null) {
            float route_course = getMagneticBearingBetween(Application.getInstance().getLastLocation().location, nextWaypoint.getLocation());
            // The cast truncates fractions and %03d zero-pads to three digits, e.g. 7.8 becomes
            // "007°M".
            tempStr = String.format(Locale.US,"%03d°M", (int) route_course);
        } else {
            // Without a next waypoint only the placeholder is shown, and the last location is not
            // read.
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
