/*
 * Keeps a single, lazily created manager that reads the saved receiver address. When Bluetooth GPS
 * is enabled, it runs a BluetoothGpsReader on a background thread. The reader reads the address
 * field and posts each fix through the main-looper handler. isConnected reports whether that
 * thread is still alive, and shutdown interrupts it.
 */
package com.velterio.skynav.bluetoothgps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.velterio.skynav.Application;

public class BluetoothGpsManager {
	private static BluetoothGpsManager instance;
	
	private Thread thread;
	String address;
	
	Handler handler = new Handler(Application.getInstance().getMainLooper());	
	private Runnable connectionTask = new BluetoothGpsReader(this);
	
	/**
	 * Creates the instance on the first call, so the handler field binds to the application's main
	 * looper at that moment.
	 */
	public static BluetoothGpsManager getInstance() {
		if (instance == null)
			instance = new BluetoothGpsManager();
		
		return instance;
	}
	
	public void init(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		address = prefs.getString("gpsBTAddress", "");
		
		// A thread starts only when the feature is switched on and an address is saved. Each call
		// creates a new thread around the same reader object.
		if (prefs.getBoolean("useBluetoothGps", false) && !address.equals("")) {
			thread = new Thread(connectionTask);
			thread.start();
		}
		
	}
	
	public boolean isConnected() {
		// The field is read once into a local, so the null check and isAlive refer to the same
		// thread.
		Thread thread = this.thread;
		return thread != null && thread.isAlive();
	}
	
	public void shutdown(boolean reenableAndroidPositioning) {
		Thread thread = this.thread;
		if (thread != null) {
			// The reader sees the interrupt only at the top of its read loop, so the thread can
			// stay alive until the next line arrives or the read fails. Android positioning is
			// restarted only when a thread existed.
			thread.interrupt();
			
			if (reenableAndroidPositioning)
				Application.getInstance().startAndroidLocationUpdates();
		}
	}
}
