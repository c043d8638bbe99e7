/*
 * Stand-in for an ADS-B receiver: it sends what such a receiver sends, GDL 90 messages (heartbeat,
 * ownship report and geometric altitude, traffic reports, UAT uplinks with the ground station's
 * position and FIS-B NEXRAD blocks, and the attitude message of receivers with an AHRS), each in a
 * GDL 90 frame: flag bytes 0x7E, the message and its CRC-16-CCITT (low byte first) with 0x7E and
 * 0x7D escaped as 0x7D, byte ^ 0x20. Over Wi-Fi the frames go by UDP from loopback port 2000 to
 * the app's listening port, and whatever the app sends back to port 2000 is kept for reading; over
 * Bluetooth they go to the stream it is given.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public final class Gdl90Receiver implements Closeable {

	/** FIS-B product ids of the NEXRAD images. */
	public static final int NEXRAD_REGIONAL = 63;
	public static final int NEXRAD_CONUS = 64;

	private final DatagramSocket socket;
	private final int appPort;
	private final OutputStream stream;

	/** A receiver on Wi-Fi that sends to the app's UDP port on loopback, once the app listens. */
	public Gdl90Receiver(int appPort) throws IOException {
		UdpListener.await(appPort);
		this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 2000));
		this.appPort = appPort;
		this.stream = null;
	}

	/** A receiver on a Bluetooth serial link, writing to the link's stream. */
	public Gdl90Receiver(OutputStream stream) {
		this.socket = null;
		this.appPort = 0;
		this.stream = stream;
	}

	@Override
	public void close() {
		if (socket != null) {
			socket.close();
		}
	}

	/** Heartbeat with the GPS position valid bit and the UTC seconds of the day. */
	public void heartbeat(boolean gpsValid) throws IOException {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int seconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
		send(new byte[] { 0, (byte) ((gpsValid ? 0x80 : 0) | 0x01), (byte) ((seconds >> 16) << 7 | 0x01),
				(byte) seconds, (byte) (seconds >> 8), 0, 0 });
	}

	/** Ownship report (10) with the pressure altitude, then the geometric altitude (11). */
	public void ownship(int address, double lat, double lon, int pressureFeet, int geometricFeet, int knots,
			double track) throws IOException {
		send(report(10, address, lat, lon, pressureFeet, knots, 0, track, ""));
		int altitude = geometricFeet / 5;
		send(new byte[] { 11, (byte) (altitude >> 8), (byte) altitude, 0, 10 });
	}

	/** Traffic report (20) of an airborne target with a pressure altitude. */
	public void traffic(int address, String callsign, double lat, double lon, int pressureFeet, int knots,
			int verticalFpm, double track) throws IOException {
		send(report(20, address, lat, lon, pressureFeet, knots, verticalFpm, track, callsign));
	}

	private static byte[] report(int id, int address, double lat, double lon, int feet, int knots, int fpm,
			double track, String callsign) {
		byte[] m = new byte[28];
		m[0] = (byte) id;
		m[1] = 0; // no alert, ADS-B with ICAO address
		put24(m, 2, address);
		put24(m, 5, (int) Math.round(lat * 8388608.0 / 180.0));
		put24(m, 8, (int) Math.round(lon * 8388608.0 / 180.0));
		int altitude = (feet + 1000) / 25;
		m[11] = (byte) (altitude >> 4);
		m[12] = (byte) ((altitude & 0x0F) << 4 | 0x09); // airborne, true track
		m[13] = (byte) 0x89; // NIC 8, NACp 9
		int vertical = (fpm / 64) & 0xFFF;
		m[14] = (byte) (knots >> 4);
		m[15] = (byte) ((knots & 0x0F) << 4 | vertical >> 8);
		m[16] = (byte) vertical;
		m[17] = (byte) Math.round(track * 256.0 / 360.0);
		m[18] = 1; // light aircraft
		byte[] name = String.format("%-8s", callsign).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(name, 0, m, 19, 8);
		return m;
	}

	/**
	 * Uplink (7): a UAT ground uplink from a station at the given position carrying the given
	 * FIS-B APDUs as information frames.
	 */
	public void uplink(double stationLat, double stationLon, byte[]... apdus) throws IOException {
		byte[] m = new byte[1 + 3 + 432];
		m[0] = 7;
		// time of reception unknown: 0xFFFFFF
		m[1] = m[2] = m[3] = (byte) 0xFF;
		int lat = (int) Math.round((stationLat < 0 ? stationLat + 180 : stationLat) * 16777216.0 / 360.0) & 0x7FFFFF;
		int lon = (int) Math.round((stationLon < 0 ? stationLon + 360 : stationLon) * 16777216.0 / 360.0) & 0xFFFFFF;
		int p = 4;
		m[p] = (byte) (lat >> 15);
		m[p + 1] = (byte) (lat >> 7);
		m[p + 2] = (byte) (lat << 1 | lon >> 23);
		m[p + 3] = (byte) (lon >> 15);
		m[p + 4] = (byte) (lon >> 7);
		m[p + 5] = (byte) (lon << 1 | 0x01); // position valid
		m[p + 6] = (byte) (0x80 | 0x20 | 0x01); // UTC coupled, application data valid, slot 1
		int pos = p + 8;
		for (byte[] apdu : apdus) {
			m[pos] = (byte) (apdu.length >> 1);
			m[pos + 1] = (byte) ((apdu.length & 0x01) << 7); // frame type 0: FIS-B APDU
			System.arraycopy(apdu, 0, m, pos + 2, apdu.length);
			pos += 2 + apdu.length;
		}
		send(m);
	}

	/**
	 * A FIS-B NEXRAD APDU with one run-length coded block: the 128 bins (4 rows of 32, the
	 * northern row first) of the block with the given number (south of the equator when
	 * negative), at the given UTC hour and minute.
	 */
	public static byte[] nexradBlock(int product, int blockNumber, int hour, int minute, byte[] bins) {
		ByteArrayOutputStream apdu = new ByteArrayOutputStream();
		// product id (11 bits), not segmented, time option 0: hours and minutes
		apdu.write(product >> 6);
		apdu.write((product & 0x3F) << 2);
		apdu.write(hour << 2 | minute >> 4);
		apdu.write((minute & 0x0F) << 4);
		int number = Math.abs(blockNumber);
		apdu.write(0x80 | (blockNumber < 0 ? 0x40 : 0) | (product == NEXRAD_CONUS ? 0x10 : 0) | number >> 16);
		apdu.write(number >> 8);
		apdu.write(number);
		for (int i = 0; i < bins.length;) {
			int run = 1;
			while (i + run < bins.length && bins[i + run] == bins[i] && run < 32) {
				run++;
			}
			apdu.write((run - 1) << 3 | bins[i]);
			i += run;
		}
		return apdu.toByteArray();
	}

	/** The attitude message of receivers with an AHRS: roll, pitch and heading in degrees, G. */
	public void attitude(double roll, double pitch, double heading, double g) throws IOException {
		byte[] m = new byte[24];
		m[0] = 0x4C;
		m[1] = 0x45;
		m[2] = 0x01;
		m[3] = 0x01;
		put16(m, 4, (int) Math.round(roll * 10));
		put16(m, 6, (int) Math.round(pitch * 10));
		put16(m, 8, (int) Math.round(heading * 10));
		put16(m, 10, 0); // slip/skid
		put16(m, 12, 0); // yaw rate
		put16(m, 14, (int) Math.round(g * 10));
		for (int i = 16; i < 24; i += 2) {
			put16(m, i, 0x7FFF); // airspeed, altitude, vertical speed, unused: not given
		}
		send(m);
	}

	/**
	 * The GDL 90 messages the app has sent back to the receiver so far (unframed, CRC checked and
	 * removed), waiting up to the given time for the first.
	 */
	public List<byte[]> received(int waitMillis) throws IOException {
		List<byte[]> messages = new ArrayList<byte[]>();
		byte[] buffer = new byte[2048];
		socket.setSoTimeout(waitMillis);
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				messages.addAll(unframe(packet.getData(), packet.getLength()));
				socket.setSoTimeout(50);
			}
		} catch (SocketTimeoutException e) {
			return messages;
		}
	}

	private static List<byte[]> unframe(byte[] data, int length) {
		List<byte[]> messages = new ArrayList<byte[]>();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		boolean escaped = false;
		for (int i = 0; i < length; i++) {
			int b = data[i] & 0xFF;
			if (b == 0x7E) {
				byte[] f = frame.toByteArray();
				if (f.length > 2 && crc(f, f.length - 2) == ((f[f.length - 2] & 0xFF) | (f[f.length - 1] & 0xFF) << 8)) {
					byte[] message = new byte[f.length - 2];
					System.arraycopy(f, 0, message, 0, message.length);
					messages.add(message);
				}
				frame.reset();
			} else if (b == 0x7D) {
				escaped = true;
			} else {
				frame.write(escaped ? b ^ 0x20 : b);
				escaped = false;
			}
		}
		return messages;
	}

	private void send(byte[] message) throws IOException {
		byte[] frame = frame(message);
		if (socket != null) {
			socket.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), appPort));
		} else {
			stream.write(frame);
			stream.flush();
		}
	}

	static byte[] frame(byte[] message) {
		int crc = crc(message, message.length);
		byte[] body = new byte[message.length + 2];
		System.arraycopy(message, 0, body, 0, message.length);
		body[message.length] = (byte) crc;
		body[message.length + 1] = (byte) (crc >> 8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x7E);
		for (byte b : body) {
			if (b == 0x7E || b == 0x7D) {
				out.write(0x7D);
				out.write(b ^ 0x20);
			} else {
				out.write(b);
			}
		}
		out.write(0x7E);
		return out.toByteArray();
	}

	/**
	 * The GDL 90 frame check: CRC-16-CCITT (polynomial 0x1021, start 0) in the table form of the
	 * specification, where each byte is added in after the table step.
	 */
	static int crc(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			int table = (crc >> 8) << 8;
			for (int bit = 0; bit < 8; bit++) {
				table = (table & 0x8000) != 0 ? (table << 1) ^ 0x1021 : table << 1;
			}
			crc = (table ^ (crc << 8) ^ (data[i] & 0xFF)) & 0xFFFF;
		}
		return crc;
	}

	private static void put24(byte[] m, int i, int value) {
		m[i] = (byte) (value >> 16);
		m[i + 1] = (byte) (value >> 8);
		m[i + 2] = (byte) value;
	}

	private static void put16(byte[] m, int i, int value) {
		m[i] = (byte) (value >> 8);
		m[i + 1] = (byte) value;
	}
}
