/*
 * HUD item whose value is read from the application's last location on each call. Taps are not
 * handled and the sub-value is empty.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;

import com.velterio.skynav.Application;

import java.util.Locale;

/**
 * Corner field showing the magnetic track of the last known location.
 */
public class TrackItem implements IHUDItem {
    @Override
    public String getLabel() {
        return "TRACK";
    }

    @Override
    public String getValue() {
        // Truncated and zero-padded to three digits: 45.6 becomes "045°M".
        if (Application.getInstance().getLastLocation() == null) {
            // With no fix yet, dashes are shown instead of a number.
            return "---°M";
        }
        // The int cast truncates, so 359.9 shows as 359°M. Locale.US keeps the digits ASCII
        // whatever the device locale is.
        return String.format(Locale.US, "%03d°M", (int) Application.getInstance().getLastLocation().magTrack);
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
