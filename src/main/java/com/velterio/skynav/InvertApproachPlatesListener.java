package com.velterio.skynav;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class InvertApproachPlatesListener implements CompoundButton.OnCheckedChangeListener {

    final SharedPreferences preferences;

    InvertApproachPlatesListener(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only saves the invertApproachPlates switch state, synchronously via commit(); nothing is
        // redrawn here.
        preferences.edit().putBoolean("invertApproachPlates", b).commit();
    }

}
