/*
 * Saves the night-mode toggle, then checks permission to draw overlay views and shows a warning if
 * it is missing.
 */
package com.velterio.skynav;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class NightModeSwitchListener implements CompoundButton.OnCheckedChangeListener {

    final SharedPreferences preferences;
    final Context context;

    NightModeSwitchListener(SharedPreferences preferences, Context context) {
        this.preferences = preferences;
        this.context = context;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        preferences.edit().putBoolean("enableNightMode", b).commit();

        // The check runs on every change, whether the switch went on or off.
        if (!Utility.canDrawOverlayViews(context))
            Utility.showDrawOverlaysWarning(context);
    }

}
