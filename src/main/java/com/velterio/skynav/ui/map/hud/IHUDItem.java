package com.velterio.skynav.ui.map.hud;

import android.content.Context;

/**
 * A HUD corner field: label, value and sub-value strings, plus tap handlers.
 */
public interface IHUDItem {
    public String getLabel();
    public String getValue();
    public String getSubValue();

    /*
     * Act on a single tap of the item. Return true if the tap was handled.
     */
    public boolean onTapped(Context context);

    /*
     * Act on a double-tap of the item. Return true if the tap was handled.
     */
    public boolean onDoubleTapped(Context context);
}
