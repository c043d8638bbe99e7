/*
 * Settings screen for the autopilot Bluetooth link. It stores the picked device in default shared
 * preferences and updates the reconnect entry's title and enabled state. Each result branch that
 * should reconnect breaks out to a single AutopilotManager.reset call after the switch.
 * statusPoller runs on the Handler between onResume and onStop, and setStatusMessage writes the
 * link state into the reconnect summary.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.velterio.skynav.autopilot.AutopilotManager;

public class AutopilotPreferencesActivity extends CustomTitlePreferenceActivity {

	Handler handler = new Handler();

	Runnable statusPoller = new StatusUpdateRunnable(this);
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	Log.d("SkyNav", "onActivityResult " + resultCode);
        // Every branch that must not reconnect returns early, so only a break reaches the reset
        // below the switch.
        switch (requestCode) {
        case 1:
        	if(resultCode == Activity.RESULT_OK) {                
                // Get the device address
                String address = data.getExtras()
                  .getString(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                String name = data.getExtras()
                	.getString(BluetoothDeviceListActivity.EXTRA_DEVICE_NAME);
                
                // Save the address and name as preferences
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putString("autopilotBTAddress", address)
                	.putString("autopilotBTName", name).commit();
                findPreference("reconnect").setTitle("Connect to " + name);
                findPreference("reconnect").setEnabled(true);
                
    			// With autopilotOutput off, the device is saved and the title updated, but no
    			// reconnect is attempted.
    			if(prefs.getBoolean("autopilotOutput", false) == false) {
    				return;
    			}
            } else if (resultCode == BluetoothDeviceListActivity.RESULT_FORGET) {
            	PreferenceManager.getDefaultSharedPreferences(this)
            		.edit().remove("autopilotBTAddress").remove("autopilotBTName").commit();
            	findPreference("reconnect").setTitle("Connect");
                findPreference("reconnect").setEnabled(false);
                
                // Forgetting the device closes the autopilot link and returns before the reset.
                AutopilotManager.getInstance().shutdown();
    			return;
            } else {
            	// Cancel or any other result code leaves the preferences and the connection
            	// untouched.
            	return;
            }
            
            break;
            
        case 2:
    		// A failed Bluetooth enable returns after the toast; success falls through to the
    		// reset.
    		if(resultCode != Activity.RESULT_OK) {
    			Toast.makeText(this, "Could not enable Bluetooth", Toast.LENGTH_SHORT).show();
    			return;
    		}
            break;
            
        // Unknown request codes never reset the autopilot.
        default:
        	return;
        }
        
        // reconnect to autopilot
        AutopilotManager.getInstance().reset(this);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.autopilot_settings);
	 	this.getListView().setCacheColorHint(0);
		
		findPreference("autopilotBTDevice").setOnPreferenceClickListener(new BluetoothDevicePreferenceListener(this));
		((CheckBoxPreference)findPreference("autopilotOutput")).setOnPreferenceChangeListener(new AutopilotEnableListener(this));
		
		// With no stored address the entry starts disabled, because there is no device to connect
		// to; a request 1 result with a device enables it again.
		Preference pref = (Preference)findPreference("reconnect");
		if(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("autopilotBTAddress", "").equals("")) {
			pref.setTitle("Connect");
			pref.setEnabled(false);
		} else {
			pref.setTitle("Connect to " + PreferenceManager.getDefaultSharedPreferences(this).getString("autopilotBTName", ""));
		}
		
		
		pref.setOnPreferenceClickListener(new AutopilotResetPreferenceListener(this));
		
		setStatusMessage();
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Removing before posting keeps a repeated resume from queueing two pollers.
		handler.removeCallbacks(statusPoller);
        handler.post(statusPoller);
	}
	
	@Override
	protected void onStop() { 
		super.onStop();
		// Drops any pending poll, so it does not run while the activity is stopped.
		handler.removeCallbacks(statusPoller);
	}

	/**
	 * The summary reflects AutopilotManager.isConnected only at the moment of the call; the poller
	 * is what refreshes it.
	 */
	protected void setStatusMessage() {
		findPreference("reconnect").setSummary(
    			String.format("Reconnect to the Bluetooth device (STATUS: %s)",
    					AutopilotManager.getInstance().isConnected() ? "CONNECTED" : "NOT CONNECTED"));
	}
}
