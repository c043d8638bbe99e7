/*
 * Handles a preference click by opening the Bluetooth device list from the ADS-B preferences
 * activity for a result.
 */
package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;

class BluetoothPickerClickListener implements Preference.OnPreferenceClickListener {
    final AdsbPreferencesActivity adsbActivity;

    BluetoothPickerClickListener(AdsbPreferencesActivity activity) {
        adsbActivity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        Intent serverIntent = new Intent(adsbActivity, BluetoothDeviceListActivity.class);
        // The chosen device comes back to that activity's onActivityResult under request code 1.
        adsbActivity.startActivityForResult(serverIntent, 1);
        return true;
    }
}
