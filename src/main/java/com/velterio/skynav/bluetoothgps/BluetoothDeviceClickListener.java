/*
 * Opens the Bluetooth device picker when the device preference is tapped, and asks for its result
 * to come back to SettingsActivity.onActivityResult under REQUEST_CONNECT_DEVICE.
 */
package com.velterio.skynav.bluetoothgps;

import android.content.Intent;
import android.preference.Preference;

import com.velterio.skynav.BluetoothDeviceListActivity;

class BluetoothDeviceClickListener implements Preference.OnPreferenceClickListener {
	final SettingsActivity activity;
	
	BluetoothDeviceClickListener(SettingsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent serverIntent = new Intent(activity, BluetoothDeviceListActivity.class);
		activity.startActivityForResult(serverIntent, SettingsActivity.REQUEST_CONNECT_DEVICE);
		// Returning true marks the click as handled.
		return true;	
	}

}
