/*
 * Connects to the saved receiver over RFCOMM and reads NMEA sentences line by line. GGA and RMC
 * results are merged into one Location until it carries speed, bearing, altitude and a position;
 * it is then posted to the main thread and a fresh one is started. Android location updates are
 * stopped once the socket connects. They are restarted when the link drops or setup throws. The
 * loop ends on an interrupt from BluetoothGpsManager.shutdown or on an I/O error, and the socket
 * is closed afterwards.
 */
package com.velterio.skynav.bluetoothgps;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.location.Location;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.alerts.AlertManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.UUID;

class BluetoothGpsReader implements Runnable {
	final BluetoothGpsManager manager;
	
	BluetoothGpsReader(BluetoothGpsManager manager) {
		this.manager = manager;
	}
	
	/**
	 * Copies only what the parsed sentence set, so a GGA (time, position, accuracy, altitude) and
	 * an RMC (speed, bearing) fill the same accumulating location. The position is skipped when
	 * either coordinate is exactly 0.0.
	 */
	private void copyLocation(Location from, Location to) {
		if (from.hasAltitude())
			to.setAltitude(from.getAltitude());
		
		if (from.hasBearing())
			to.setBearing(from.getBearing());
		
		if (from.hasSpeed())
			to.setSpeed(from.getSpeed());
		
		if (from.hasAccuracy())
			to.setAccuracy(from.getAccuracy());
		
		if (from.getLatitude() != 0.0 && from.getLongitude() != 0.0) {
			to.setLatitude(from.getLatitude());
			to.setLongitude(from.getLongitude());
		}
			
		if (from.getTime() != 0)
			to.setTime(from.getTime());
	}
	
	/**
	 * For example, after a GGA alone, speed and bearing are still missing, so no fix is posted
	 * until the matching RMC has been merged.
	 */
	private boolean hasFix(Location location) {
		return location.hasSpeed() &&
			   location.hasBearing() &&
			   location.hasAltitude() &&
			   (location.getLongitude() != 0.0 || location.getLatitude() != 0.0);
	}
	
	@Override
	public void run() {
	    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	    // With no adapter, or with Bluetooth off, the thread ends at once, so isConnected soon
	    // reads false and Android positioning is left untouched.
	    if (adapter == null)
	    	return;
	    
	    if (!adapter.isEnabled())
	    	return;
    	
	    BluetoothSocket btSocket = null;

	    try {
	    	BluetoothDevice device = adapter.getRemoteDevice(manager.address);
	    	
	        try {
	            // This is the standard Serial Port Profile UUID. Methods A, B and C only create
	            // the socket, each one tried when the previous left it null; the link itself is
	            // opened by connect() below.
	            btSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	            Log.i("SkyNav", "Connected to GPS receiver using method A");
	        } catch (Exception e) {
	        	Log.e("SkyNav",  "Error connecting to GPS receiver, going to try method B instead. Exception: " + e.toString());
	        	btSocket = null;
	        }
	    	        
	        if (btSocket == null) {
		        try {
		            btSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		            Log.i("SkyNav", "Connected to GPS receiver using method B");
		        } catch (Exception e) {
		        	Log.e("SkyNav",  "Error connecting to GPS receiver, going to try method C instead. Exception: " + e.toString());
		        }
	        }

	        if (btSocket == null) {
	        	// hidden API fallback via reflection
		        Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
		        btSocket = (BluetoothSocket)m.invoke(device, 1);
	            Log.i("SkyNav", "Connected to GPS receiver using method C");
	        }
	        
	        btSocket.connect();
	        
	        BufferedReader in = new BufferedReader(new InputStreamReader(btSocket.getInputStream()));
	        
	        Application app = Application.getInstance();
        	// Android updates are stopped only after connect() and getInputStream succeed, so a
        	// failed connection never leaves the app without positioning.
        	app.stopAndroidLocationUpdates();
	        
	    	Location location = new Location("BluetoothGPS");
	    	
	        while (true) {
	        	// interrupted() also clears the flag. It is checked once per line, so shutdown
	        	// takes effect after the current readLine returns.
	        	if (Thread.interrupted())
	        		break;
	        	
	        	try {	        			
	        		String nmea = in.readLine();
	        		// null: the receiver closed the link, which is lost as on a read error
	        		if (nmea == null)
	        			throw new IOException("The GPS receiver closed the link");
	        		// A line shorter than six characters makes parse throw
	        		// StringIndexOutOfBoundsException. That exception is logged by the generic
	        		// catch below, and the loop continues.
	        		Location loc = NmeaParser.parse(nmea);
	        		
	        		if (loc != null)
	        			copyLocation(loc, location);

		    	    if (this.hasFix(location)) {
		    	    	manager.handler.post(new LocationUpdateRunnable(this, location));
		    	    	// A new object is needed because the posted location is read later on the
		    	    	// main thread, and further copyLocation calls must not change it.
		    	    	location = new Location("BluetoothGPS");
		    	    }
	        			
	        	
	        	} catch (IOException e) {
	        		// IOException covers both a read failure and the end-of-stream case thrown
	        		// above; both restore Android positioning and raise an alert.
	        		app.startAndroidLocationUpdates();
	        		
	        		AlertManager.getInstance().addAlert("WARNING: GPS LOST", "The connection to the Bluetooth GPS was lost.");
	        		break;
	        	} catch (Exception e) {
	        		Log.e("SkyNav", "Error parsing NMEA data stream: " + e.getMessage());
	        		e.printStackTrace();
	        		
	        		// Restores the interrupt flag so the check at the top of the loop ends it.
	        		if (e instanceof InterruptedException)
	        			Thread.currentThread().interrupt();
	        	}
	        }
	    	      
	    } catch (Exception e) {
	    	// Reached when getRemoteDevice rejects the address or when socket creation or connect
	    	// fails. Android positioning is restarted in case it had been stopped.
	    	Log.e("SkyNav", "Error connecting to GPS receiver: " + e.toString());
	    	Application.getInstance().startAndroidLocationUpdates();
	    }
	    
	    // Runs after every exit from the try, whether normal or caught, whenever a socket was
	    // created.
	    if (btSocket != null) {
	        try {
	        	btSocket.close();
	        } catch (IOException e) {
				e.printStackTrace();
			}	    	
	    }	    
	}
}
