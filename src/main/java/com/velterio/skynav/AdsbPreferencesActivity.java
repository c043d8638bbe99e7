/*
 * Settings screen for the ADS-B receiver. It attaches click listeners to the Bluetooth device,
 * reconnect and diagnostics entries, and keeps the chosen device address and name in default
 * shared preferences. It also resets or shuts down the ADSBDataManager singleton when launched
 * activities return results. statusPoller runs on the Handler from onResume until onStop.
 * setStatusMessage rewrites the reconnect summary from the manager's current connection state.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.velterio.skynav.adsb.ADSBDataManager;

public class AdsbPreferencesActivity extends CustomTitlePreferenceActivity {

	Handler handler = new Handler();

	/**
	 * The same instance is passed to post and removeCallbacks, so removal matches whatever is
	 * still pending.
	 */
	Runnable statusPoller = new StatusRefreshTask(this);
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 carries a device list result using BluetoothDeviceListActivity extras, and
        // request 2 a Bluetooth enable result; any other code is ignored.
        switch (requestCode) {
        case 1:
        	// The custom SSID is cleared for every request 1 result, including cancel, before the
        	// result code is checked.
        	ADSBDataManager.getInstance().setCustomSSID(this, null);  
        	if(resultCode == Activity.RESULT_OK) {                
                // Get the device address
                String address = data.getExtras()
                  .getString(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                String name = data.getExtras()
                        .getString(BluetoothDeviceListActivity.EXTRA_DEVICE_NAME);
                
                // Save the address and name as preferences
                PreferenceManager.getDefaultSharedPreferences(this)
                	.edit().putString("adsbBTAddress", address)
                	.putString("adsbBTName", name).commit();
                findPreference("reconnect").setTitle("Connect to " + name);
                findPreference("reconnect").setEnabled(true);
    			
    			// The reset happens only after commit() has written the new address and name.
    			ADSBDataManager.getInstance().reset(this, PreferenceManager.getDefaultSharedPreferences(this).getBoolean("adsbGps", false));
            	setStatusMessage();
            } else if (resultCode == BluetoothDeviceListActivity.RESULT_FORGET) {
            	PreferenceManager.getDefaultSharedPreferences(this)
            		.edit().remove("adsbBTAddress").remove("adsbBTName").commit();
            	findPreference("reconnect").setTitle("Connect");
                findPreference("reconnect").setEnabled(false);
                
                // Forgetting the device turns the entry back into a disabled plain "Connect" and
                // shuts the manager down, with no reset.
                ADSBDataManager.getInstance().shutdown();
            }
            break;
            
        case 2:
        	if(resultCode == Activity.RESULT_OK) {
        		// Only a successful enable triggers a reset; any other result just shows a toast.
        		ADSBDataManager.getInstance().reset(this, PreferenceManager
                    .getDefaultSharedPreferences(this).getBoolean("adsbGps", false));
        	} else {
        		Toast.makeText(this, "Could not enable Bluetooth", Toast.LENGTH_SHORT).show();
        	}
        	break;
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 addPreferencesFromResource(R.xml.adsb_settings);
		 setContentView(R.layout.adsb_prefs_layout);
		 this.getListView().setCacheColorHint(0);
		 
		 Preference pref = findPreference("adsbBTDevice");
		 
		 pref.setOnPreferenceClickListener(new BluetoothPickerClickListener(this));
		 
		 findPreference("reconnect").setOnPreferenceClickListener(new WifiSsidClickListener(this));
		 
		 findPreference("diagnostics").setOnPreferenceClickListener(new AdsbDiagnosticsClickListener(this));
		 
		 Preference pref2 = findPreference("reconnect");
		 // A missing address falls back to the default "", which gives the plain "Connect" title;
		 // otherwise the stored name is appended.
		 pref2.setTitle(PreferenceManager.getDefaultSharedPreferences(this).getString("adsbBTAddress", "").equals("") ?
				 "Connect" : "Connect to " + PreferenceManager.getDefaultSharedPreferences(this).getString("adsbBTName", ""));
	 
		 setStatusMessage();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Removing first stops a repeated resume from queueing a second copy of the poller.
		handler.removeCallbacks(statusPoller);
        handler.post(statusPoller);
	}
	
	@Override
	protected void onStop() { 
		super.onStop();
		handler.removeCallbacks(statusPoller);
	}

	/**
	 * The summary reads CONNECTED or NOT CONNECTED from ADSBDataManager.isConnected at the moment
	 * of the call.
	 */
	protected void setStatusMessage() {
		findPreference("reconnect").setSummary(
    			String.format("Reconnect to the ADS-B receiver (STATUS: %s)",
    					ADSBDataManager.getInstance().isConnected() ? "CONNECTED" : "NOT CONNECTED"));
	}
}
