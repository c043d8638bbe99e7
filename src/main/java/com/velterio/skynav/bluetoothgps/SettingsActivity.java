/*
 * Settings screen for the Bluetooth GPS. A result from the device picker either saves or forgets
 * the receiver address and name in the default shared preferences, then starts or stops
 * BluetoothGpsManager and updates the "reconnect" entry. While the screen is resumed, a
 * StatusRefreshTask rewrites the connection status every half second.
 */
package com.velterio.skynav.bluetoothgps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.BluetoothDeviceListActivity;
import com.velterio.skynav.CustomTitlePreferenceActivity;
import com.velterio.skynav.R;

public class SettingsActivity extends CustomTitlePreferenceActivity {
	/**
	 * Used as the request code by BluetoothDeviceClickListener when it starts the picker.
	 */
	static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	
	/**
	 * Bound to the looper of the thread that creates the activity, so StatusRefreshTask updates
	 * the preference on that thread.
	 */
	Handler handler = new Handler();
	Runnable statusRefreshTask = new StatusRefreshTask(this);
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				String address = data.getExtras().getString(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS);
				String name = data.getExtras().getString(BluetoothDeviceListActivity.EXTRA_DEVICE_NAME);
				
				// commit() writes synchronously, so the init call below already reads the new
				// address.
				PreferenceManager.getDefaultSharedPreferences(this).edit().
						putString("gpsBTAddress", address).
						putString("gpsBTName", name).
						commit();
				
				findPreference("reconnect").setTitle("Connect to " + name);
				findPreference("reconnect").setEnabled(true);
				
				// init starts a thread only if "useBluetoothGps" is also true. A reader that is
				// already running is not stopped first.
				BluetoothGpsManager.getInstance().init(Application.getInstance().getApplicationContext());
				
				setStatusMessage();
				
			} else if (resultCode == BluetoothDeviceListActivity.RESULT_FORGET) {
				PreferenceManager.getDefaultSharedPreferences(this).edit().
						remove("gpsBTAddress").
						remove("gpsBTName").
						commit();
						
				findPreference("reconnect").setTitle("Connect");
				findPreference("reconnect").setEnabled(false);
						
				BluetoothGpsManager.getInstance().shutdown(true);
				
			}
			break;
		case REQUEST_ENABLE_BT:
			if (resultCode != Activity.RESULT_OK) {
				Toast.makeText(this, "Could not enable Bluetooth", Toast.LENGTH_SHORT).show();
			}

		}	
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    addPreferencesFromResource(R.xml.gps_settings);
	    getListView().setCacheColorHint(0);
	    
		findPreference("gpsBTDevice").setOnPreferenceClickListener(new BluetoothDeviceClickListener(this));
		findPreference("reconnect").setOnPreferenceClickListener(new ReconnectClickListener(this));
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Removing before posting keeps a repeated onResume from running two refresh loops.
		handler.removeCallbacks(statusRefreshTask);
		handler.post(statusRefreshTask);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Ends the refresh loop once the screen is no longer visible; onResume starts it again.
		handler.removeCallbacks(statusRefreshTask);
	}
	
	
	/**
	 * "CONNECTED" only means the reader thread is alive, which also covers the time it spends
	 * creating and connecting its socket.
	 */
	protected void setStatusMessage() {
		findPreference("reconnect").setSummary(String.format("Reconnect to the GPS receiver (STATUS: %s)", BluetoothGpsManager.getInstance().isConnected() ? "CONNECTED" : "NOT CONNECTED"));
	}
}
