/*
 * Connects over Bluetooth RFCOMM to a Zaon XRX traffic receiver whose address is saved in
 * preferences, and turns its 22-byte frames into up to three traffic targets for TrafficManager.
 * init opens the socket and starts a worker thread that reads fixed-size frames, checks their
 * checksum, unmasks the bytes and places each target relative to the app's last location. The
 * worker shares transponderCode and lastDataTime with the public getters, which feed the
 * connection, data-age and transponder-warning checks. shutdown stops the worker, closes the
 * stream and socket and clears the targets. A BluetoothStateReceiver held here calls shutdown and
 * init as the adapter turns off and on.
 */
package com.velterio.skynav.traffic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.Utility;
import com.velterio.skynav.alerts.AlertManager;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class ZaonManager {

	/**
	 * Created lazily on the first getInstance call and reused by every later call.
	 */
	private static ZaonManager instance = null;

	public static ZaonManager getInstance() {
		if(instance == null) {
			instance = new ZaonManager();
		}
		return instance;
	}

	/**
	 * Replaced on each successful init; shutdown signals the current one to stop.
	 */
	private ZaonWorkerThread workerThread;
	private final int timeout = 2000;		// timeout period during parsing

	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothSocket socket = null;
	private InputStream inputStream = null;

	/**
	 * -1 means unknown; set from bytes 15-18 of each valid frame and reset to -1 by init, by
	 * shutdown and when the worker ends.
	 */
	private int transponderCode = -1;

	private int altitudeDiscretion = 2500;	// altitude disparity setting - default 2500 feet
	private int rangeSensitivity = 6;		// range sensitivity setting - default 6
	private int aircraftType = 0;			// The type of aircraft
	private boolean audioMute = false;    	// Disable audio alerts

	/**
	 * The two status bytes of the latest valid frame; a difference from previousStatus makes the
	 * worker call applySettings.
	 */
	private short receivedStatus = 0;
	private short previousStatus = 0;

	/**
	 * Written by the worker on each valid frame and read from other threads by isReceivingData,
	 * hence volatile.
	 */
	private volatile long lastDataTime = 0;
	private boolean transponderWarningActive = false;

	private ZaonManager() {}

	private class ZaonWorkerThread extends Thread {
		/**
		 * Set by shutdown from another thread and checked once per frame, so a thread blocked in
		 * read ends only when the closed stream makes read fail.
		 */
		private volatile boolean stopRequested = false;

		public void requestStop() {
			stopRequested = true;
		}

		/**
		 * Loops until stopped or the stream fails; either way control falls through to clearing
		 * the targets and marking the transponder code unknown.
		 */
		public void run() {
			setName("Zaon Worker Thread");
			long time = 0;
			int numBytesRead = 0;

			try {
				// Both buffers are reused across frames; packetDecoded receives the unmasked
				// values of each checksum-valid frame.
				byte[] packet = new byte[22];
				int[] packetDecoded = new int[22];
				while(!stopRequested) {
					time = System.currentTimeMillis();
					numBytesRead = 0;

					// attempt to read a new frame of data
					while(numBytesRead < 22) {
						// returns number of bytes actually read, -1 once the receiver has closed
						// the link, which ends this thread as a read error does
						int count = inputStream.read(packet, numBytesRead, 22 - numBytesRead);
						if (count < 0)
							throw new IOException("The Zaon XRX closed the link");
						numBytesRead += count;
				
						// timeout
                        if (numBytesRead < 22 && System.currentTimeMillis() - time > (timeout + 500)) {
                        	// A gap of more than 2500 ms (timeout 2000 + 500) drops a frame still
                        	// partial, so the next bytes start a fresh frame; a frame completed by
                        	// this read is kept.
                        	numBytesRead = 0;
                        }
						
						// Restarting the clock after every read makes the timeout measure how long
						// the next single read took, not the age of the whole frame.
						time = System.currentTimeMillis();
					}

					// if we have a valid packet of data, parse it
					try {
						// A frame whose checksum fails is dropped without notice and the thread
						// moves on to the next one.
						if(numBytesRead == 22 && verifyChecksum(packet)) {
							lastDataTime = System.currentTimeMillis();
							decodeFrame(packet, packetDecoded);
							parseFrame(packetDecoded);

							// if the status changed, reapply the settings
							if(receivedStatus != previousStatus) {
								applySettings();
							}
						}
					} catch(Exception e) {
						// An exception while decoding or parsing drops only that frame; the outer
						// loop keeps reading.
						e.printStackTrace();
						if(e instanceof InterruptedException) {
							Thread.currentThread().interrupt();
						}
					}

					// pause briefly before reading the next frame
					synchronized (this) {
						// The 50 ms wait uses the worker's own monitor, which lets shutdown's
						// notify end it early.
						this.wait(50);
					}
				}
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// clean up
			TrafficManager.getInstance().clearTargets();
			transponderCode = -1;

			Log.i("SkyNav", "ZaonWorkerThread finished.");
		}

		/**
		 * Sums bytes 0-20 as unsigned values modulo 256 and compares the result with byte 21;
		 * bytes summing to 300 need a checksum byte of 44.
		 */
		private boolean verifyChecksum(byte[] packet) {
			int checksum = 0;
			for(int i = 0; i < 21; i++) {
				checksum = (checksum + (packet[i] & 0xff)) % 256;
			}

			if(checksum == (packet[21] & 0xff)) {
				return true;
			}

			return false;
		}

		/**
		 * Bytes 0-20 are XORed with 0x76 unless they are 0 or 0x76, which pass through unchanged,
		 * so 0x77 becomes 0x01; byte 21, the checksum, is copied as is.
		 */
		private void decodeFrame(byte[] src, int[] dest) {
			for(int i = 0; i < 21; i++) {
				dest[i] = (int)(src[i] & 0xff);

				if((dest[i] == 0) || (dest[i] == 0x76)) {
					continue;
				}

                dest[i] ^= 0x76;
			}

			dest[21] = (int)(src[21] & 0xff);
		}

		private void parseFrame(int[] packet) {
			// Bytes 15-18 are taken as decimal digits, so 1, 2, 0, 0 gives 1200.
			transponderCode = packet[15] * 1000 + packet[16] * 100 + packet[17] * 10 + packet[18];
			// Little-endian: byte 19 is the low half and byte 20 the high half, so 0x34 and 0x12
			// give 0x1234.
			receivedStatus = (short)(((short)packet[19] & 0x00ff) | (((short)packet[20] << 8) & 0xff00));

			// determine approximate latitude, longitude and altitude for each target

			TrafficTarget targetZ0 = null;
			TrafficTarget targetZ1 = null;
			TrafficTarget targetZ2 = null;

			// Each of the three targets takes range, altitude and bearing from its own bytes (1,
			// 3, 4 / 5, 7, 8 / 9, 11, 12) and its own bits in bytes 13 and 14.
			targetZ0 = new TrafficTarget();
			// A range byte of 25 gives 2.5 miles; a range of 0 keeps the target out of
			// TrafficManager below.
			targetZ0.rangeMiles = packet[1] / 10.0f;							// divide by 10 to get actual distance in miles
			// 0xff yields 0; any other value counts hundreds of feet, so 5 gives 500.
			targetZ0.relativeAltitude = (packet[3] == 0xff) ? 0 : packet[3] * 100;	// relative altitude in feet
			targetZ0.bearing = packet[4] * 10;									// bearing in degrees, sent in units of 10
			targetZ0.climbing = (packet[14] & 0x01) > 0;
			targetZ0.descending = (packet[14] & 0x02) > 0;
			targetZ0.firstSeenTime = System.currentTimeMillis();
			targetZ0.lastUpdateTime = targetZ0.firstSeenTime;
			targetZ0.isOwnship = true;
			// A clear bit in byte 13 flips the sign, so 5 with the bit clear gives -500 feet.
			if((packet[13] & 0x01) == 0) {
				targetZ0.relativeAltitude *= -1;	// negative or positive altitude
			}

			targetZ1 = new TrafficTarget();
			targetZ1.rangeMiles = packet[5] / 10.0f;
			targetZ1.relativeAltitude = (packet[7] == 0xff) ? 0 : packet[7] * 100;
			targetZ1.bearing = packet[8] * 10;
			targetZ1.climbing = (packet[14] & 0x04) > 0;
			targetZ1.descending = (packet[14] & 0x08) > 0;
			targetZ1.firstSeenTime = System.currentTimeMillis();
			targetZ1.lastUpdateTime = targetZ1.firstSeenTime;
			targetZ1.isOwnship = true;
			if((packet[13] & 0x02) == 0) {
				targetZ1.relativeAltitude *= -1;
			}

			targetZ2 = new TrafficTarget();
			targetZ2.rangeMiles = packet[9] / 10.0f;
			targetZ2.relativeAltitude = (packet[11] == 0xff) ? 0 : packet[11] * 100;
			targetZ2.bearing = packet[12] * 10;
			targetZ2.climbing = (packet[14] & 0x10) > 0;
			targetZ2.descending = (packet[14] & 0x20) > 0;
			targetZ2.firstSeenTime = System.currentTimeMillis();
			targetZ2.lastUpdateTime = targetZ2.firstSeenTime;
			targetZ2.isOwnship = true;
			if((packet[13] & 0x04) == 0) {
				targetZ2.relativeAltitude *= -1;
			}

			// calculate lat/lon for each target
			LocationData location = Application.getInstance().getLastLocation();
			// Difference between true and magnetic track, truncated to whole degrees, which is
			// added to each received bearing below.
			int magneticVariation = (int)(location.trueTrack - location.magTrack);
			double resultLatitude = 0.0d;
			double resultLongitude = 0.0d;
			Coordinate result;
			// Clearing before adding leaves TrafficManager holding only this frame's targets.
			TrafficManager.getInstance().clearTargets();

			if(targetZ0.rangeMiles != 0) {
				// With a bearing byte of 9 (90 degrees) and a variation of 5, the radial is 360 -
				// 95 = 265.
				int radial = (360 - (targetZ0.bearing + magneticVariation));
				result = Utility.radialDistance(location.latitude, location.longitude, radial, targetZ0.rangeMiles, false);
				resultLatitude = result.y;
				resultLongitude = result.x;

				targetZ0.latitude = resultLatitude;
				targetZ0.longitude = resultLongitude;
				// 3.28084 is the metres-to-feet factor; a location altitude of 1000 with a
				// relative +500 gives 3780 after truncation.
				targetZ0.altitude = (int)(location.altitude * 3.2808399200439453 + targetZ0.relativeAltitude);
				targetZ0.isPressureAltitude = false;

				TrafficManager.getInstance().addTarget(targetZ0);
			}

			if(targetZ1.rangeMiles != 0) {
				int radial = (360 - (targetZ1.bearing + magneticVariation));
				result = Utility.radialDistance(location.latitude, location.longitude, radial, targetZ1.rangeMiles, false);
				resultLatitude = result.y;
				resultLongitude = result.x;

				targetZ1.latitude = resultLatitude;
				targetZ1.longitude = resultLongitude;
				targetZ1.altitude = (int)(location.altitude * 3.2808399200439453 + targetZ1.relativeAltitude);
				targetZ1.isPressureAltitude = false;

				TrafficManager.getInstance().addTarget(targetZ1);
			}

			if(targetZ2.rangeMiles != 0) {
				int radial = (360 - (targetZ2.bearing + magneticVariation));
				result = Utility.radialDistance(location.latitude, location.longitude, radial, targetZ2.rangeMiles, false);
				resultLatitude = result.y;
				resultLongitude = result.x;

				targetZ2.latitude = resultLatitude;
				targetZ2.longitude = resultLongitude;
				targetZ2.altitude = (int)(location.altitude * 3.2808399200439453 + targetZ2.relativeAltitude);
				targetZ2.isPressureAltitude = false;

				TrafficManager.getInstance().addTarget(targetZ2);
			}

			// update the traffic display
			TrafficManager.getInstance().update();
		}
	}

	/**
	 * Codes of 0 or below, including the -1 for unknown, give UNKNOWN; others are zero-padded to
	 * four digits, so 700 gives 0700.
	 */
	public String getTransponderCode() {
		if(transponderCode > 0) {
			return String.format("%04d", transponderCode);
		}

		return "UNKNOWN";
	}

	/**
	 * The state receiver is registered before any early return, so a skipped or failed connection
	 * is attempted again when Bluetooth next turns on.
	 */
	public void init(Context context, int rangeSensitivity, int altitudeDisparity, boolean audioMute) {
		Application.getInstance().getApplicationContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		this.rangeSensitivity = rangeSensitivity;
		this.altitudeDiscretion = altitudeDisparity;
		this.audioMute = audioMute;

		transponderCode = -1;					// unknown

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String btAddress = prefs.getString("zaonBTAddress", "");
		// Without a saved address nothing connects and no worker starts.
		if(btAddress.equals("")) {
			Log.i("SkyNav", "Zaon XRX error: Not paired to a BT device");

			return;
		} else {
			Log.i("SkyNav", "Connecting to BT address " + btAddress + " for Zaon XRX");
		}

		// A missing or disabled adapter also returns without connecting; the receiver registered
		// above covers the later turn-on.
		if(null == bluetoothAdapter) {
			return;
		} else if(! bluetoothAdapter.isEnabled()) {
			return;
		} else {
			try {
				BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(btAddress);

				// open an RFCOMM socket on channel 1 through reflection
				Method method = bluetoothDevice.getClass().getMethod("createRfcommSocket", Integer.TYPE);
				socket = (BluetoothSocket)method.invoke(bluetoothDevice, Integer.valueOf(1));
				// connect blocks the calling thread until the link is up or it throws, which lands
				// in the catch below.
				socket.connect();
				
				inputStream = socket.getInputStream();

				// The worker starts only after inputStream is set, since its first action is to
				// read from it.
				workerThread = new ZaonWorkerThread();
				workerThread.start();

				applySettings();
            } catch(Exception ex) {
				Log.e("SkyNav", "Error connecting to Zaon XRX: " + ex.toString());
				// Clearing socket makes isConnected report false after a failed attempt.
				socket = null;
				return;
            }
		}
	}

	/**
	 * True from a successful connect until shutdown, whether or not frames arrive.
	 */
	public boolean isConnected() {
		return socket != null;
	}

	public boolean isReceivingData() {
		// True within 5000 ms of the last checksum-valid frame; before any frame lastDataTime is
		// 0, so this is false.
		return System.currentTimeMillis() - lastDataTime < 5000;
	}

	public void reset(Context context, int rangeSensitivity, int altitudeDisparity, boolean audioMute) {
		// shutdown runs first so the old worker, stream and socket are released before init opens
		// new ones.
		shutdown();
		init(context, rangeSensitivity, altitudeDisparity,  audioMute);
	}

	public void resetTransponderWarning() {
		transponderWarningActive = false;
	}

	public void setAircraftType(int aircraftType) {
		this.aircraftType = aircraftType;
		applySettings();
	}

	public void setAltitudeDiscretion(int altitudeDiscretion) {
		this.altitudeDiscretion = altitudeDiscretion;
		applySettings();
	}

	public void setAudioMute(boolean enable) {
		this.audioMute = enable;
		applySettings();
	}

	public void setRangeSensitivity(int rangeSensitivity) {
		this.rangeSensitivity = rangeSensitivity;
		applySettings();
	}

	public void shutdown() {
		try {
			// Unregistering a receiver that is not registered throws, which is ignored here.
			Application.getInstance().getApplicationContext().unregisterReceiver(stateReceiver);
		} catch(Exception ignored) {}

		if(workerThread != null) {
			// The stop flag is set before notify so the woken worker sees it, and closing the
			// stream afterwards makes a blocked read fail and end the thread.
			workerThread.requestStop();
			synchronized(workerThread) {
				workerThread.notify();
			}
		}

		try {
			if(inputStream != null) {
				inputStream.close();
			}

			if(socket != null) {
				socket.close();
			}

			socket = null;
		} catch(Exception ex) {
			Log.e("SkyNav", "Error disconnecting from Zaon XRX: " + ex.toString());
		}

		// Cleared here as well as in the worker, so targets are gone as soon as shutdown returns.
		TrafficManager.getInstance().clearTargets();
		transponderCode = -1;
	}

	public void transponderWarning() {
		// Warns only once. The flag stays set until resetTransponderWarning.
		if(isConnected() && isReceivingData() && transponderCode <= 0 && !transponderWarningActive) {
			transponderWarningActive = true;
			AlertManager.getInstance().addAlert("TRANSPONDER WARNING", "The traffic receiver hears no replies from your transponder.");
		}
	}

	private void applySettings() {
	}

	/**
	 * Built with this manager during construction; init registers it and shutdown unregisters it.
	 */
	private BroadcastReceiver stateReceiver = new BluetoothStateReceiver(this);
}
