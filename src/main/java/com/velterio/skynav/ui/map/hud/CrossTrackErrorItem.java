/*
 * Shows cross-track error from the active route as an unsigned number with an arrow for its side.
 * The distance unit follows the "units" preference, which is read once at construction.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.LocationData;

import java.util.Locale;

public class CrossTrackErrorItem implements IHUDItem {
    private LocationData.SpeedUnits speedUnits;

    public CrossTrackErrorItem() {
        super();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        String units = sharedPreferences.getString("units", "kts");
        // Any stored value other than "kts" selects MILES_PER_HOUR, while a missing preference
        // defaults to KNOTS; later changes to the preference are not seen by an existing item.
        speedUnits = units.equals("kts") ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR;
    }

    @Override
    public String getLabel() {
        return "XTE";
    }

    @Override
    public String getValue() {
        double xte = LocationData.metersToOtherUnit((float) Application.getInstance().getActiveRoute().getCrosstrackError(), speedUnits);

        // The number is formatted from the absolute value and the sign becomes an arrow: 1.23
        // shows "1.2 >", -1.23 shows "< 1.2", and exactly zero shows "0.0" with no arrow.
        String xteStr = String.format(Locale.US, "%.1f", Math.abs(xte));
        // Figure out the special characters to attach to the ends.
        if (xte > 0)
            xteStr += " >";
        else if (xte < 0)
            xteStr = "< " + xteStr;

        // NaN fails both comparisons, so it gets no arrow, and this check then replaces the
        // formatted text with the placeholder.
        if (Double.isNaN(xte))
            xteStr = "---";

        return xteStr;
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
