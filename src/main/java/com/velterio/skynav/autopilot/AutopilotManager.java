/*
 * Owns one Bluetooth serial link to an autopilot and streams NMEA navigation sentences over it.
 * init registers a Bluetooth state receiver, reads the device address from preferences and opens
 * an RFCOMM socket. shutdown unregisters the receiver and closes the stream and socket, and reset
 * runs both in that order. updateLocationData writes RMC, RMB and APB sentences for each fix while
 * a stream is open. isConnected only reflects whether a socket reference is held.
 */
package com.velterio.skynav.autopilot;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velterio.skynav.Application;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class AutopilotManager {
    private static AutopilotManager instance = null;
    private BluetoothAdapter adapter = null;
    private BluetoothSocket socket = null;
    private OutputStream output = null;
    private BroadcastReceiver stateReceiver = new BluetoothStateReceiver(this);

    private AutopilotManager() {
    }

    public static AutopilotManager getInstance() {
        if (instance == null)
            instance = new AutopilotManager();

        return instance;
    }

    @SuppressLint("MissingPermission")
    public void init(Context context) {
        // Registered before any early return, so the receiver can call init again when Bluetooth
        // comes on even if no link is made now.
        Application.getInstance().getApplicationContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        adapter = BluetoothAdapter.getDefaultAdapter();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String btDeviceAddress = prefs.getString("autopilotBTAddress", "");

        // An empty address means no device was chosen, so nothing is opened.
        if (btDeviceAddress.equals(""))
        {
            Log.i("SkyNav", "Autopilot error: Not paired to a BT device");
            return;
        }

        Log.i("SkyNav", "Connecting autopilot to BT address " + btDeviceAddress);
        if (adapter == null)
            return;

        if (!adapter.isEnabled()) {
            return;
        }

        // Get bluetooth device and open a stream to it
        try {
            BluetoothDevice device = adapter.getRemoteDevice(btDeviceAddress);
            // createRfcommSocket(int) is reached by reflection and called with channel 1, so no
            // service UUID lookup is made.
            Method m = device.getClass().getMethod(
                    "createRfcommSocket", int.class);
            socket = (BluetoothSocket) m.invoke(device, 1);
            // connect blocks until the link is made or fails; on failure the catch nulls socket so
            // isConnected reports false.
            socket.connect();
            output = socket.getOutputStream();
        } catch (Exception ex) {
            Log.e("SkyNav", "Error connecting autopilot: " + ex.toString());
            socket = null;
        }
    }

    public boolean isConnected() {
        return socket != null;
    }

    public void reset(Context context) {
        shutdown();
        init(context);
    }

    public void shutdown() {
        try {
            // unregisterReceiver throws when the receiver is not registered, e.g. when shutdown
            // runs twice; that case is ignored.
            Application.getInstance().getApplicationContext().unregisterReceiver(stateReceiver);
        } catch (Exception ex) {
            // It's not registered, don't worry about it
        }

        // Disconnect socket and stream
        try {
            if (output != null)
                output.close();
            if (socket != null)
                socket.close();
            socket = null;
        } catch (Exception ex) {
            Log.e("SkyNav", "Error disconnecting autopilot: " + ex.toString());
        }
    }

    public void updateLocationData(Location location) {
        try {
            // Nothing is sent until init has opened both the socket and its stream.
            if (output == null || socket == null) return;

            try {
                // Update all the NMEA strings
                byte[] rmcData = NMEAFactory.getRMC(location).getBytes("US-ASCII");
                output.write(rmcData);
                rmcData = NMEAFactory.getRMB(location).getBytes("US-ASCII");
                // RMB and APB come back empty without an active route and next waypoint, so only
                // RMC is sent then.
                if (rmcData.length > 0)
                    output.write(rmcData);
                rmcData = NMEAFactory.getAPB(location).getBytes("US-ASCII");
                if (rmcData.length > 0)
                    output.write(rmcData);
            } catch (IOException ex) {
                Log.e("SkyNav", "Error writing NMEA to stream: " + ex.toString());
            }
        } catch (Exception ex) {
            // Catches failures outside stream writes, such as while building the sentences, so
            // they do not reach the caller.
            Log.e("SkyNav", "Error outputting NMEA data: " + ex.toString());
        }
    }
}
