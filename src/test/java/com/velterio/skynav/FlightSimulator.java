package com.velterio.skynav;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The host's part of the simulator link (FsxConnector): a flight simulator on the network that
 * sends the aircraft's position and its flight instruments as the link's UDP datagrams (little
 * endian: version 1, a sequence number, the message type, then the body) to the app's port 25611.
 */
public final class FlightSimulator implements AutoCloseable {

	private final DatagramSocket socket;
	private int sequence = 1;

	/** Connects the app's link to this simulator, as the settings' simulator row does. */
	public FlightSimulator() throws Exception {
		FsxConnector.getInstance().connect();
		socket = new DatagramSocket();
		// The link binds its port on its own thread.
		Thread.sleep(200);
	}

	/** Position: degrees, metres above sea level, degrees true, metres per second. */
	public void position(double lat, double lon, float altitude, float bearing, float speed) throws Exception {
		send(0, ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).putDouble(lat).putDouble(lon)
				.putFloat(altitude).putFloat(bearing).putFloat(speed));
	}

	/**
	 * Flight instruments: pressure altitude in metres, indicated airspeed in metres per second,
	 * heading, pitch and bank in degrees with the simulator's signs (the link turns them: nose up
	 * and right wing down are negative here), the slip ball from -127 to 127, the load factor.
	 */
	public void instruments(float pressureAltitude, float ias, float heading, float pitch, float bank, int slip, float g)
			throws Exception {
		send(1, ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN).putFloat(pressureAltitude).putFloat(ias)
				.putFloat(0).putFloat(0).putFloat(heading).putFloat(pitch).putFloat(bank).putInt(slip).putFloat(g));
	}

	private void send(int type, ByteBuffer body) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(12 + body.capacity()).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(1).putInt(sequence++).putInt(type).put(body.array());
		socket.send(new DatagramPacket(b.array(), b.capacity(), InetAddress.getLoopbackAddress(), 25611));
		// The link hands what it read to the main thread.
		Thread.sleep(100);
		TestHost.settle(50);
	}

	/** Disconnects the link, as the settings' simulator row does. */
	@Override
	public void close() {
		socket.close();
		FsxConnector.getInstance().disconnect();
	}
}
