/*
 * Shows pressure altitude in feet from the application's corrected value, with the altimeter
 * setting as the sub-value. A tap hands off to Utility.setAltimeter to change that setting.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;

import com.velterio.skynav.Application;
import com.velterio.skynav.Utility;

import java.util.Locale;

public class BaroAltitudeItem implements IHUDItem {

    @Override
    public String getLabel() {
        return "ALT";
    }

    @Override
    public String getValue() {
        float baroAlto = Application.getInstance().getCorrectedPressureAltitude();

        // NaN marks a missing pressure altitude and gives the five-dash placeholder.
        if (!Float.isNaN(baroAlto)) {
            int alto = (int) (baroAlto * 3.2808399);
            return String.format(Locale.US, "%,dft", alto);
        } else {
            return "-----ft";
        }
    }

    @Override
    public String getSubValue() {
        float setting = Application.getInstance().altimeterSetting;
        // The stored setting is scaled by 0.029533373 when altimeterUseInches is set, e.g. 1013.25
        // becomes 29.92; otherwise the stored number is shown unchanged, to two decimals.
        if (Application.getInstance().altimeterUseInches)
            setting = setting * 0.029533373F;

        return String.format("%.2f", setting);
    }

    @Override
    public boolean onTapped(Context context) {
        Utility.setAltimeter(context);
        return true;
    }

    @Override
    public boolean onDoubleTapped(Context context) {
        return false;
    }
}
