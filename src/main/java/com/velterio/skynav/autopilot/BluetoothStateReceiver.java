/*
 * Reacts to Bluetooth adapter state broadcasts for AutopilotManager. It reconnects when the
 * adapter is on and autopilot output is enabled in preferences, and tears the link down when the
 * adapter starts turning off.
 */
package com.velterio.skynav.autopilot;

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
    private final AutopilotManager manager;

    BluetoothStateReceiver(AutopilotManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing state extra reads as ERROR and falls to the default branch, doing nothing.
        int state = intent.getIntExtra(
                BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.ERROR);
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                Log.i("SkyNav", "Bluetooth turned on");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs.getBoolean("autopilotOutput", false))
                    manager.init(context);
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                Log.i("SkyNav", "Bluetooth turning on");
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                Log.i("SkyNav", "Bluetooth turning off");
                manager.shutdown();
                // shutdown unregisters this receiver, so it is registered again here to still hear
                // the later STATE_ON broadcast.
                Application.getInstance().getApplicationContext().registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                break;
            default:
                break;
        }
    }
}
