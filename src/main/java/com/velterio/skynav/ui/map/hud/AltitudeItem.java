/*
 * Shows the last location's altitude in feet, converted from meters and formatted with comma
 * grouping, e.g. 1000 m gives "3,280ft".
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;

import com.velterio.skynav.Application;

import java.util.Locale;

public class AltitudeItem implements IHUDItem {
    @Override
    public String getLabel() {
        return "ALT";
    }

    @Override
    public String getValue() {
        // The int cast truncates toward zero, so -0.2 m, which is about -0.66 ft, shows as 0
        // rather than -1.
        int alto = (int)(Application.getInstance().getLastLocation().altitude * 3.2808399);
        return String.format(Locale.US,"%,dft", alto);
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
