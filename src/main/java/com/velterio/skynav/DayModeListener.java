/*
 * When day mode is switched on, clears both night mode and automatic night mode in a single
 * committed edit.
 */
package com.velterio.skynav;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class DayModeListener implements CompoundButton.OnCheckedChangeListener {

    final SharedPreferences preferences;

    DayModeListener(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Unchecking writes nothing, so the other two preferences keep their values.
        if (b) {
            preferences.edit().putBoolean("enableNightMode", false).putBoolean("autoNightMode", false).commit();
        }
    }

}
