/*
 * Formats indicated airspeed for a HUD field labelled SPEED with IAS beneath it, in knots or miles
 * per hour as chosen from the units preference when the item is built.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.LocationData;

import java.util.Locale;

public class IASItem implements IHUDItem {
    private LocationData.SpeedUnits speedUnits;

    public IASItem() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        // Any units value other than "kts" selects miles per hour. The value is read only once, so
        // a preference change needs a new item.
        this.speedUnits = prefs.getString("units", "kts").equals("kts") ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR;
    }

    public String getLabel() {
        return "SPEED";
    }

    public String getSubValue() {
        return "IAS";
    }

    public String getValue() {
        String units = (speedUnits == LocationData.SpeedUnits.MILES_PER_HOUR) ? "mph" : "kts";

        float speed = Application.getInstance().getIndicatedAirspeed();
        // A NaN airspeed is shown as dashes followed by the unit, for example "---kts".
        if (Float.isNaN(speed)) {
            return "---" + units;
        } else {
            float otherUnitSpeed = LocationData.speedToOtherUnit(speed, speedUnits);
            // The US locale keeps a period as the decimal separator, so a converted 95.26 renders
            // as "95.3kts".
            return String.format(Locale.US, "%.1f", otherUnitSpeed) + units;
        }
    }

    public boolean onDoubleTapped(Context context) {
        return false;
    }

    public boolean onTapped(Context context) {
        return false;
    }
}
