/*
 * Shows the straight-line distance from the current position to the active route's next waypoint,
 * in miles or nautical miles. The unit follows the "units" preference, which is read once when the
 * item is built.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Waypoint;

import java.util.Locale;

public class DistanceNextItem implements IHUDItem {
    private LocationData.SpeedUnits speedUnits;

    public DistanceNextItem() {
        super();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        String units = sharedPreferences.getString("units", "kts");
        // Any value other than "kts" selects MILES_PER_HOUR; a missing preference falls back to
        // "kts".
        speedUnits = units.equals("kts") ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR;
    }

    @Override
    public String getLabel() {
        return "DIST NEXT";
    }

    @Override
    public String getValue() {
        Waypoint nextWaypoint = Application.getInstance().getActiveRoute().getNextWaypoint();

        // The suffix follows the chosen units, mi for MILES_PER_HOUR and nm otherwise, and the
        // placeholder carries it too.
        String units = speedUnits == LocationData.SpeedUnits.MILES_PER_HOUR ? "mi" : "nm";
        if (nextWaypoint == null)
            return "---.-" + units;

        // Location.distanceTo returns meters, which metersToOtherUnit converts to the unit chosen
        // in the constructor.
        double dist = Application.getInstance().getLastLocation().location.distanceTo(nextWaypoint.getLocation());

        dist = LocationData.metersToOtherUnit((float)dist, speedUnits);
        // Concatenating units into the pattern gives e.g. "%,.1fnm", so 1234.56 formats as
        // "1,234.6nm".
        return String.format(Locale.US,"%,.1f" + units, dist);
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
