/*
 * Formats the last known location's speed for a HUD field labelled SPEED, in knots or miles per
 * hour as picked from the units preference once, at construction.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.LocationData;

import java.util.Locale;

public class SpeedItem implements IHUDItem {
    private LocationData.SpeedUnits speedUnits;

    public SpeedItem() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        // Any units value other than "kts" selects miles per hour.
        this.speedUnits = prefs.getString("units", "kts").equals("kts") ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR;
    }

    public String getLabel() {
        return "SPEED";
    }

    public String getSubValue() {
        return "";
    }

    public String getValue() {
        String units = (speedUnits == LocationData.SpeedUnits.MILES_PER_HOUR) ? "mph" : "kts";
        // Assumes a last location exists. The US locale fixes one decimal with a period, giving
        // for example "120.4kts".
        return String.format(Locale.US, "%.1f", Application.getInstance().getLastLocation().getSpeed(speedUnits)) + units;
    }

    public boolean onDoubleTapped(Context context) {
        return false;
    }

    public boolean onTapped(Context context) {
        return false;
    }
}
