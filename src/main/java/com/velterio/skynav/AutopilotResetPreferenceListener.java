package com.velterio.skynav;

import android.preference.Preference;
import android.preference.PreferenceManager;

import com.velterio.skynav.autopilot.AutopilotManager;

/**
 * Resets the autopilot and forces autopilotOutput on whatever its previous value; commit() stores
 * it synchronously.
 */
class AutopilotResetPreferenceListener implements Preference.OnPreferenceClickListener {

    final AutopilotPreferencesActivity activity;

    AutopilotResetPreferenceListener(AutopilotPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Reset the Autopilot Manager.
        AutopilotManager.getInstance().reset(activity);

        // Update the status message
        activity.setStatusMessage();

        // Make sure the Autopilot Output checkbox is checked.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("autopilotOutput", true).commit();

        return true;
    }
}
