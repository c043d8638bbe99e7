/*
 * Restarts the reader when the "reconnect" preference is tapped. A live reader is shut down with
 * Android positioning re-enabled, then init runs again and starts a new thread if the feature is
 * enabled and an address is saved. Finally the status summary is refreshed.
 */
package com.velterio.skynav.bluetoothgps;

import android.preference.Preference;
import android.preference.PreferenceManager;

import com.velterio.skynav.Application;

class ReconnectClickListener implements Preference.OnPreferenceClickListener {
	final SettingsActivity activity;
	
	ReconnectClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		PreferenceManager.getDefaultSharedPreferences(activity).getString("gpsBTAddress", "");
		
		if (BluetoothGpsManager.getInstance().isConnected())
			BluetoothGpsManager.getInstance().shutdown(true);
		
		BluetoothGpsManager.getInstance().init(Application.getInstance().getApplicationContext());

		// The summary reflects whether the new thread is alive, which includes the time it spends
		// creating and connecting its socket.
		activity.setStatusMessage();
		
		return true;
	}

}
