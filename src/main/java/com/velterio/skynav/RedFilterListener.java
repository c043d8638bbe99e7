/*
 * Writes the toggle's checked state to "redFilter" with commit, which finishes the write before
 * returning.
 */
package com.velterio.skynav;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class RedFilterListener implements CompoundButton.OnCheckedChangeListener {

    final SharedPreferences preferences;

    RedFilterListener(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        preferences.edit().putBoolean("redFilter", b).commit();
    }
}
