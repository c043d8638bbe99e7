/*
 * Opens the Bluetooth device picker when its preference is clicked. It uses startActivityForResult
 * so the picker's answer comes back to the autopilot preferences activity.
 */
package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;

class BluetoothDevicePreferenceListener implements Preference.OnPreferenceClickListener {

    final AutopilotPreferencesActivity activity;

    BluetoothDevicePreferenceListener(AutopilotPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent serverIntent = new Intent(activity, BluetoothDeviceListActivity.class);
        // The activity's result handler sees request code 1 for this picker.
        activity.startActivityForResult(serverIntent, 1);
        return true;
    }
}
