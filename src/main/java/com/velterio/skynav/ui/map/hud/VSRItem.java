/*
 * HUD item that works out its value on each call from the last location's ground speed and the
 * active route's vertical speed required. It shows dashes when there is no location or a limit is
 * missed.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;

import com.velterio.skynav.Application;

import java.util.Locale;

/**
 * Corner field showing the vertical speed required to reach the VNAV target, in feet per minute.
 */
public class VSRItem implements IHUDItem {
    @Override
    public String getLabel() {
        return "VSR";
    }

    @Override
    public String getValue() {
        if (Application.getInstance().getLastLocation() == null) {
            return "---fpm";
        }
        // Metres per second; 18 m/s is about 35 knots.
        float groundSpeed = Application.getInstance().getLastLocation().speedMetersPerSecond;
        // -2^31 is exact as a float, so the Integer.MIN_VALUE sentinel survives the int-to-float
        // conversion and the comparison below holds.
        float vsr = Application.getInstance().getActiveRoute().getVerticalSpeedRequired();
        // Integer.MIN_VALUE means there is no VNAV target. As on the VNAV screen, a value is shown
        // only above 18 m/s ground speed and below 10000 in magnitude; 300 gives 984fpm.
        if (vsr != Integer.MIN_VALUE && groundSpeed > 18f && Math.abs(vsr) < 10000f) {
            // meters to feet
            return String.format(Locale.US, "%dfpm", (int) (vsr * 3.28084f));
        }
        // Also reached when the aircraft is slow, so a stopped aircraft never shows a required
        // rate.
        return "---fpm";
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
