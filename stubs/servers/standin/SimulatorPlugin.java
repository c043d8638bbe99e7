/*
 * Stand-in for the flight simulator's plugin that feeds the app over the network: UDP datagrams to
 * port 25611, little-endian, each with a header (protocol version 1, a sequence number that grows
 * by one per datagram, the message type) and a body: 0 position (latitude, longitude, altitude
 * above the sea in metres, true track, ground speed in m/s), 1 flight data (pressure altitude in
 * metres, indicated airspeed, two unused values, heading, then pitch and bank as the simulator
 * counts them, nose down and left wing down positive, the ball's slip from -127 to 127, load
 * factor) and 3 traffic (id, position, altitude, heading, speed, vertical speed, 64-byte name).
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class SimulatorPlugin implements Closeable {

	private static final int PORT = 25611;

	private final DatagramSocket socket;
	private int sequence = 1;

	/** The plugin, once the app listens on the link's port. */
	public SimulatorPlugin() throws IOException {
		UdpListener.await(PORT);
		socket = new DatagramSocket();
	}

	@Override
	public void close() {
		socket.close();
	}

	public void position(double lat, double lon, float altitudeMeters, float track, float speed) throws IOException {
		ByteBuffer b = message(0, 28);
		b.putDouble(lat).putDouble(lon).putFloat(altitudeMeters).putFloat(track).putFloat(speed);
		send(b);
	}

	/** Attitude as the aircraft has it: nose up and right wing down positive. */
	public void flightData(float pressureAltitudeMeters, float airspeed, float heading, float pitchUp, float rollRight,
			int slip, float g) throws IOException {
		ByteBuffer b = message(1, 36);
		b.putFloat(pressureAltitudeMeters).putFloat(airspeed).putFloat(0).putFloat(0).putFloat(heading)
				.putFloat(-pitchUp).putFloat(-rollRight).putInt(slip).putFloat(g);
		send(b);
	}

	public void traffic(int id, String name, double lat, double lon, float altitudeMeters, float heading, float speed,
			float verticalSpeed) throws IOException {
		ByteBuffer b = message(3, 100);
		b.putInt(id).putDouble(lat).putDouble(lon).putFloat(altitudeMeters).putFloat(heading).putFloat(speed)
				.putFloat(verticalSpeed);
		byte[] field = new byte[64];
		byte[] text = name.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(text, 0, field, 0, Math.min(text.length, 63));
		b.put(field);
		send(b);
	}

	private ByteBuffer message(int type, int bodyLength) {
		ByteBuffer b = ByteBuffer.allocate(12 + bodyLength).order(ByteOrder.LITTLE_ENDIAN);
		return b.putInt(1).putInt(sequence++).putInt(type);
	}

	private void send(ByteBuffer b) throws IOException {
		socket.send(new DatagramPacket(b.array(), b.position(), InetAddress.getLoopbackAddress(), PORT));
	}
}
