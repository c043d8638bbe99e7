/*
 * Reacts to Bluetooth adapter state broadcasts by stopping the Zaon link when the adapter turns
 * off and reconnecting it, with the saved settings, once the adapter is on again.
 */
package com.velterio.skynav.traffic;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velterio.skynav.Application;

class BluetoothStateReceiver extends BroadcastReceiver {

	private final ZaonManager zaonManager;
		
	BluetoothStateReceiver(ZaonManager pZaonManager) {
		zaonManager = pZaonManager;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without the state extra yields BluetoothAdapter.ERROR, which matches no case
		// and is ignored.
		final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		
        switch(state) {
	        case BluetoothAdapter.STATE_TURNING_OFF:
	        	// Bluetooth is turning off
	    		Log.i("SkyNav", "Bluetooth turning off");
	    		// shutdown unregisters this same receiver from the application context, so the
	    		// registration below is what keeps later state broadcasts arriving.
	    		zaonManager.shutdown();

	    		// re-enable this receiver so we can detect when BT turns back on
	    		Application.getInstance().getApplicationContext().registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	    		break;
	    		
	        case BluetoothAdapter.STATE_ON:
		    	// Bluetooth is on.
	    		Log.i("SkyNav", "Bluetooth turned on");
	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance().getApplicationContext());
				// These settings are stored as strings, so a non-numeric value makes parseInt
				// throw; missing keys fall back to range 6, altitude 2500 feet and audio on.
				zaonManager.init(context, Integer.parseInt(prefs.getString("zaonRangeSensitivity", "6")), Integer.parseInt(prefs.getString("zaonAltitudeDiscretion", "2500")), prefs.getBoolean("zaonMute", false));
	    		break;
	    		
	        case BluetoothAdapter.STATE_TURNING_ON:
	    		Log.i("SkyNav", "Bluetooth turning on");
	    		break;
        }
    }
}
