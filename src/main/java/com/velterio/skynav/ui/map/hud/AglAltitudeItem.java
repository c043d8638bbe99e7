/*
 * Shows approximate height above ground in feet, from altitudeAGL of the application's last
 * location.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;

import com.velterio.skynav.Application;

import java.util.Locale;

public class AglAltitudeItem implements IHUDItem {
    @Override
    public String getLabel() {
        return "APPROX. AGL";
    }

    @Override
    public String getValue() {
        float alto = Application.getInstance().getLastLocation().altitudeAGL;

        // Values at or below -32768 are treated as having no reading and are shown as the
        // placeholder.
        if (alto > -32768.0F) {
            // Negative heights are clamped to zero before meters become feet, e.g. 100 m gives 328
            // ft, with comma grouping above 999.
            int ialto = (int) (Math.max(0, alto) * 3.28084F);
            return String.format(Locale.US, "%,dft", ialto);
        }

        return "---ft";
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
