/*
 * Follows Bluetooth adapter state changes for ADSBDataManager. Turning off shuts the manager down,
 * and turning on is only logged. Once the adapter is on, the manager is reinitialised with its
 * decoder's current input source and recording setting.
 */
package com.velterio.skynav.adsb;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.velterio.skynav.Application;

class BluetoothStateReceiver extends BroadcastReceiver {

	final ADSBDataManager manager;

	BluetoothStateReceiver(ADSBDataManager manager) {
		this.manager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra maps to ERROR, which matches no case. STATE_OFF is also ignored.
		switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
		case BluetoothAdapter.STATE_TURNING_OFF:
			Log.i("SkyNav", "Bluetooth turning off");
			manager.shutdown();
			// Registers itself again on the application context after shutdown, so the following
			// STATE_ON still reaches this receiver.
			Application.getInstance().getApplicationContext().registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			break;
		case BluetoothAdapter.STATE_ON:
			Log.i("SkyNav", "Bluetooth turned on");
			manager.init(context, manager.decoder.getInputSource(), manager.recording);
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
			Log.i("SkyNav", "Bluetooth turning on");
			break;
		}
	}

}
