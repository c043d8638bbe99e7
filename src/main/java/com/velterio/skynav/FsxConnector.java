/*
 * Receives simulator data as UDP packets on port 25611 and feeds it into the app in place of the
 * phone's own location. connect stops Android location updates, marks the AHRS as available and
 * external, and starts a receiver thread; disconnect stops that thread and reverses those three
 * settings. Each packet has a little-endian header of version, unsigned sequence and message type,
 * then a position, flight data or traffic body. Position fixes are posted to the main looper,
 * while flight data and traffic are written straight into Application, AHRSManager and
 * TrafficManager from the receiver thread.
 */
package com.velterio.skynav;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.velterio.skynav.ahrs.AHRSManager;
import com.velterio.skynav.traffic.TrafficManager;
import com.velterio.skynav.traffic.TrafficTarget;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Semaphore;

public class FsxConnector {
	/**
	 * Created when the class loads, so Application.getInstance() must already return the app,
	 * because the handler field reads its main looper.
	 */
	private static FsxConnector instance = new FsxConnector();
	private FsxReceiverThread receiver = null;
	private android.os.Handler handler = new android.os.Handler(Application.getInstance().getMainLooper());
	
	public static FsxConnector getInstance() {
		return instance;
	}
	
	/**
	 * A second connect first disconnects the previous receiver, so the old thread is stopped
	 * before a new one binds the port.
	 */
	public void connect() {
		if (receiver != null) {
			disconnect();
		}
		Application.getInstance().stopAndroidLocationUpdates();
		AHRSManager.getInstance().setIsAvailable(true);
		AHRSManager.getInstance().setIsExternal(true);
		receiver = new FsxReceiverThread();
		receiver.start();
	}
	
	/**
	 * Expects a receiver. The stop signal is only checked between packets, so a thread blocked in
	 * receive is waited on for up to 2000 ms and then interrupted, which closes its socket and
	 * ends the blocking call.
	 */
	public void disconnect() {
		receiver.stopSignal.release();
		try {
			receiver.join(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (receiver.isAlive()) {
			receiver.interrupt();
		}
		receiver = null;
		Application.getInstance().startAndroidLocationUpdates();
		AHRSManager.getInstance().setIsAvailable(false);
		AHRSManager.getInstance().setIsExternal(false);
	}
	
	public boolean isConnected() {
		return (receiver != null);
	}
	
	class FsxReceiverThread extends Thread
	{
		/**
		 * Released by disconnect; tryAcquire in run consumes the permit and ends the loop.
		 */
		public Semaphore stopSignal  = new Semaphore(0);
		final private int flightDataType = 1;
		final private int trafficType = 3;
		final private int otherMessageType = 2;
		final private int protocolVersion = 1;
		final private int positionType = 0;
		/**
		 * A 4-byte packet holding this value resets the sequence tracking.
		 */
		final private int resetFlag = 99;
		
		DatagramSocket socket = null;
		/**
		 * Highest sequence accepted so far, as an unsigned 32-bit value; 0 after start or after a
		 * reset.
		 */
		private long lastSequence = 0;
		
		private FsxReceiverThread() {
		}
		
		/**
		 * Blocks until one datagram arrives, then checks and decodes it; getLength limits the
		 * wrapped bytes to the datagram just received.
		 */
		private void processPacket(DatagramSocket socket, DatagramPacket packet) throws IOException {
			socket.receive(packet);
			ByteBuffer buf = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
			buf.order(ByteOrder.LITTLE_ENDIAN);
			
			// Check for special reset flag
			if (packet.getLength() == 4 && buf.getInt() == resetFlag) { 
				Log.e("SkyNav", "Received FSX reset flag");
				// Any sequence is accepted after this, since none is below 0.
				lastSequence = 0;
				return;
			}
			
			// Check for a truncated header (version, sequence, message type)
			if (buf.remaining() < 12) {
				// A 4-byte packet that is not the reset value has already had its int read, so it
				// lands here with nothing left.
				Log.e("SkyNav", "Discarding an FSX message (truncated header)");
				return;
			}
			
			// Check for incorrect protocol version
			if (buf.getInt() != protocolVersion) {
				Log.e("SkyNav", "FSX protocol version mismatch");
				return;
			}
			
			// Check for out of order packets (UDP is not guaranteed)
			long sequence = 0xFFFFFFFFL & buf.getInt();
			// Equal sequences pass: with lastSequence 5, sequence 5 or 6 is accepted and 4 is
			// dropped. The mask reads the int as unsigned, so -1 becomes 4294967295.
			if (sequence < lastSequence) {
				Log.e("SkyNav", "Discarding an FSX message (received out of order)");
				return;
			} else {
				lastSequence = sequence;
			}
			
			int messageType = buf.getInt();
			
			// Body sizes: position is 2 doubles and 3 floats = 28 bytes, flight data 9 four-byte
			// values = 36, traffic an int, 2 doubles, 4 floats and a 64-byte name = 100. Other
			// types need nothing and are then ignored.
			int requiredLength;
			if (messageType == positionType) {
				requiredLength = 28;
			} else if (messageType == flightDataType) {
				requiredLength = 36;
			} else if (messageType == trafficType) {
				requiredLength = 100;
			} else {
				requiredLength = 0;
			}
			if (buf.remaining() < requiredLength) {
				Log.e("SkyNav", "Discarding an FSX message (truncated body)");
				return;
			}
			
			if (messageType == positionType) {
				// Latitude, longitude, altitude, bearing, speed (little endian)
				final double latitude = buf.getDouble();
				final double longitude = buf.getDouble();
				// The third float, the altitude as sent, goes with the position to
				// EGM96.getEllipsoidAltitude, and the result becomes the Location altitude.
				final float ellipsoidAltitude = EGM96.getEllipsoidAltitude(latitude, longitude, buf.getFloat() );
				final float bearing = buf.getFloat();	                    
				final float speed = buf.getFloat();

				final Location location = new Location("FSXConnector");
				// A fixed accuracy of 1 and the device's current time, since the packet carries
				// neither.
				location.setAccuracy(1);
				location.setLatitude(latitude);
				location.setLongitude(longitude);
				location.setBearing(bearing);
				location.setSpeed(speed);
				location.setTime(System.currentTimeMillis());
				location.setAltitude((double)ellipsoidAltitude);

				// The location is handed to the application on the main looper, not on this receiver thread.
				handler.post(new LocationDispatchRunnable(this, location));
			}
			else if (messageType == flightDataType) {
				// Pressure altitude, indicated airspeed, two unused values, yaw, pitch, roll, slip, G
				float pressureAlt =  buf.getFloat();	                    
				float ias =  buf.getFloat();
				buf.getFloat();
				buf.getFloat();
				float yaw = buf.getFloat();
				float pitch = buf.getFloat();
				float roll = buf.getFloat();
				float slip = (float)buf.getInt() / Byte.MAX_VALUE * 90.0f; // -127 to 127 mapped to -90 to 90
				float g = buf.getFloat();
				
				// Pressure altitude in feet, corrected for the altimeter setting (millibars converted to inHg)
				float correctedPressureAlt = pressureAlt * 3.28084f
						+ (Application.getInstance().altimeterSetting * 0.029533373f - 29.92f) * 950.0f;
				
				Application.getInstance().setIndicatedAirspeed( ias );
				Application.getInstance().setPressureAltitude( pressureAlt );
				// The raw pressureAlt is stored as received; the corrected value is in feet and
				// turned back to meters here. E.g. 1000 m at 1023 mb: 3280.84 + (30.213 - 29.92) *
				// 950 ≈ 3559 ft, stored as about 1085 m.
				Application.getInstance().setCorrectedPressureAltitude( correctedPressureAlt * 0.3048f );
				
				// Attitude is applied only while the AHRS is marked external, and pitch and roll
				// are stored with their signs inverted.
				if(AHRSManager.getInstance().isExternal()) {
					AHRSManager.getInstance().setPitch(-pitch);
					AHRSManager.getInstance().setRoll(-roll);
					AHRSManager.getInstance().setYaw(yaw);
					AHRSManager.getInstance().setSlipSkid(slip);
					AHRSManager.getInstance().setG(g);
				}
			} else if (messageType == trafficType) {
				int id = buf.getInt();
				double latitude = buf.getDouble();
				double longitude = buf.getDouble();
				// Kept above the sea, as the own altitude it is compared with below
				float mslAltitude = buf.getFloat();
				float heading = buf.getFloat();
				float speed = buf.getFloat();
				float verticalSpeed = buf.getFloat();
				byte[] nameBytes = new byte[64];
				buf.get(nameBytes);
				
				Location acLocation = new Location("temp");
				acLocation.setLatitude(latitude);
				acLocation.setLongitude(longitude);
				// Range and bearing are measured from the app's last location to the target;
				// distanceTo gives meters.
				float distance = Application.getInstance().getLastLocation().location.distanceTo(acLocation);
				int ownAltitudeFeet = (int)(Application.getInstance().getLastLocation().altitude * 3.28084f);
				int altitudeFeet = (int)(mslAltitude * 3.28084f);
				// Both altitudes are treated as meters and cut to whole feet before subtracting,
				// so the difference is positive when the target is above.
				int deltaFeet = altitudeFeet - ownAltitudeFeet;
				
				// A known id updates the existing TrafficTarget in place and an unknown id gets a
				// new one; either is then passed to updateTarget.
				TrafficTarget target = TrafficManager.getInstance().getTargetById(id);
				if(target == null) {
					target = new TrafficTarget();
				}
				target.bearing = (int)Application.getInstance().getLastLocation().location.bearingTo(acLocation);
				// Meters to nautical miles: 10000 m gives about 5.4.
				target.rangeMiles = distance * 0.000539957f;
				target.targetId = id;
				target.altitude = altitudeFeet;
				target.relativeAltitude = deltaFeet;
				// A vertical speed beyond ±150 marks climbing or descending; values in between set
				// both false.
				target.climbing = verticalSpeed > 150;
				target.descending = verticalSpeed < -150;
				target.lastUpdateTime = System.currentTimeMillis();
				target.speed = speed;
				target.latitude = latitude;
				target.longitude = longitude;
				// trim also drops the trailing zero bytes that pad a short name.
				target.callsign = new String(nameBytes, "ASCII").trim();
				target.track = heading;
				
				TrafficManager.getInstance().updateTarget(target);
			}
		}

		/**
		 * Closing the socket is what unblocks a receive in progress, so disconnect can stop a
		 * thread that is waiting for packets.
		 */
		@Override
		public void interrupt()
		{
			super.interrupt();
			if(socket != null && !socket.isClosed()) {
				socket.close();
			}
		}
		
		@Override
		public void run()
		{
			setName("FSX Connector");
			byte[] messageBuffer = new byte[1024];
			DatagramPacket packet = new DatagramPacket(messageBuffer, messageBuffer.length);
			try {
				// Bound on port 25611 of all local addresses; a bind failure ends the thread
				// through the catch below.
				socket = new DatagramSocket(25611);
				// Each pass handles one datagram; any exception, a socket closed by interrupt
				// included, leaves the loop.
				while (!stopSignal.tryAcquire()) {
					processPacket(socket, packet);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(socket != null && !socket.isClosed()) {
					socket.close();
				}
			}
			// A receiver that ended on its own (the port could not be bound, or a packet failed) is
			// disconnected on the main looper, which gives the phone's location updates back. After
			// disconnect() or a new connect() it is no longer the receiver, and nothing happens.
			handler.post(new Runnable() {
				public void run() {
					if (receiver == FsxReceiverThread.this) {
						disconnect();
					}
				}
			});
		}
	}
}
