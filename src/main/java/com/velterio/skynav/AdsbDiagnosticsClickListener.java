/*
 * Handles a click on a settings preference by starting the ADS-B diagnostics screen from the ADS-B
 * preferences activity that owns this listener.
 */
package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;

import com.velterio.skynav.adsb.ADSBDiagnosticsActivity;

class AdsbDiagnosticsClickListener implements Preference.OnPreferenceClickListener {
    final AdsbPreferencesActivity adsbActivity;

    AdsbDiagnosticsClickListener(AdsbPreferencesActivity activity) {
        adsbActivity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        Intent intent = new Intent(adsbActivity, ADSBDiagnosticsActivity.class);
        adsbActivity.startActivity(intent);
        // Returning true tells the preference framework the click is handled.
        return true;
    }
}
