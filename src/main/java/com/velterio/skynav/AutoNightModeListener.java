/*
 * Mirrors a toggle's checked state into the "autoNightMode" preference, using commit so the write
 * finishes before the callback returns.
 */
package com.velterio.skynav;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class AutoNightModeListener implements CompoundButton.OnCheckedChangeListener {

    final SharedPreferences preferences;

    AutoNightModeListener(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        preferences.edit().putBoolean("autoNightMode", b).commit();
    }
}
