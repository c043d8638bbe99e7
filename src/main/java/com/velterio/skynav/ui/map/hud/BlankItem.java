/*
 * Fills a HUD slot with nothing: every text method returns an empty string and both tap handlers
 * return false, so taps are not treated as handled.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;

public class BlankItem implements IHUDItem {
    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public String getValue() {
        return "";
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
