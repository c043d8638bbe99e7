/*
 * Shows GPS horizontal accuracy as a HUD item, in whole meters, taken from the application's last
 * known location.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.LocationData;

import java.util.Locale;

public class AccuracyItem implements IHUDItem {
    @Override
    public String getLabel() {
        return "ACCURACY";
    }

    @Override
    public String getValue() {
        LocationData ld = Application.getInstance().getLastLocation() != null
                ? Application.getInstance().getLastLocation()
                : null;

        // Shows the placeholder when there is no fix, the fix has no accuracy, or systemTime is
        // 5000 ms or more behind the current clock, so the value disappears five seconds after
        // updates stop.
        if (ld == null || !ld.location.hasAccuracy() || System.currentTimeMillis() - ld.systemTime >= 5000) // Just don't show it after a few seconds of no updates
            return "---m";

        // The cast truncates, e.g. an accuracy of 7.9 shows as "7m".
        int acc = (int)ld.location.getAccuracy();
        return String.format(Locale.US,"%dm", acc);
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
