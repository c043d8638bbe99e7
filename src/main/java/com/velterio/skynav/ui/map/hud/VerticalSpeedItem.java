/*
 * HUD item that shows the application's vertical speed reading with an fpm suffix. No conversion
 * or rounding happens here.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;

import com.velterio.skynav.Application;

import java.util.Locale;

/**
 * Corner field showing the vertical speed from the pressure sensor, already in feet per minute
 * rounded to tens.
 */
public class VerticalSpeedItem implements IHUDItem {
    @Override
    public String getLabel() {
        return "VS";
    }

    @Override
    public String getValue() {
        // %d needs getVerticalSpeed to return an integral type; a float would throw
        // IllegalFormatConversionException when formatted.
        return String.format(Locale.US, "%dfpm", Application.getInstance().getVerticalSpeed());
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
