/*
 * Carries one completed fix to Application.onLocationChanged. It is posted to the manager's
 * main-looper handler, so the callback runs on the main thread.
 */
package com.velterio.skynav.bluetoothgps;

import android.location.Location;

import com.velterio.skynav.Application;

class LocationUpdateRunnable implements Runnable {
	final BluetoothGpsReader reader;
	final Location location;
	
	LocationUpdateRunnable(BluetoothGpsReader reader, Location loc) {
		this.reader = reader;
		this.location = loc;
	}

	@Override
	public void run() {
		Application.getInstance().onLocationChanged(location);
	}
}
