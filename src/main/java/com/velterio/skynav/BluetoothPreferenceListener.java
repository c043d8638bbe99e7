/*
 * Opens BluetoothDeviceListActivity for a result with request code 1 when the bluetooth device
 * preference is clicked, and returns true so the click counts as handled.
 */
package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

/**
 * Listener to handle clicks of the bluetooth device select option
 */
class BluetoothPreferenceListener implements OnPreferenceClickListener {
	final ZaonPreferencesActivity activity;
	
	BluetoothPreferenceListener(ZaonPreferencesActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent intent = new Intent(activity, BluetoothDeviceListActivity.class);
		activity.startActivityForResult(intent, 1);
		return true;
	}
}
