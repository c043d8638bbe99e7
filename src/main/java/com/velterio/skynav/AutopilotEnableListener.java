/*
 * Starts or stops autopilot output when its preference switch changes. Turning it on first asks
 * the default Bluetooth adapter to enable if it is off, then resets the AutopilotManager against
 * the activity. Turning it off shuts the manager down.
 */
package com.velterio.skynav;

import android.bluetooth.BluetoothAdapter;
import android.preference.Preference;
import android.widget.Toast;

import com.velterio.skynav.autopilot.AutopilotManager;

class AutopilotEnableListener implements Preference.OnPreferenceChangeListener {

    final AutopilotPreferencesActivity activity;

    AutopilotEnableListener(AutopilotPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if ((Boolean) newValue) {
            // If BT is disabled it should be enabled first
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                // enable() only begins turning Bluetooth on, so the reset below can run before the
                // adapter is ready.
                BluetoothAdapter.getDefaultAdapter().enable();
                Toast.makeText(activity, "Enabling Bluetooth...", Toast.LENGTH_SHORT).show();
            }

            // Start Autopilot
            AutopilotManager.getInstance().reset(activity);
        } else {
            // Stop Autopilot
            AutopilotManager.getInstance().shutdown();
        }
        // Returning true lets the new switch value be saved.
        return true;
    }
}
