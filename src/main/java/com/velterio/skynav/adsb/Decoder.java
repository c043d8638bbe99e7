package com.velterio.skynav.adsb;

import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.ahrs.AHRSManager;
import com.velterio.skynav.autopilot.NMEAFactory;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.traffic.TrafficManager;
import com.velterio.skynav.traffic.TrafficTarget;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Decodes the byte stream of an ADS-B receiver. The receivers send GDL 90 frames: a 0x7E flag
 * byte, the message id and payload with 0x7D escapes (the next byte XOR 0x20), a CRC-16-CCITT of
 * id and payload sent low byte first, and a closing 0x7E. Bytes may arrive split over several
 * calls, or several frames in one.
 *
 * Decoded: heartbeat (0), uplink (7) with the ground station position and FIS-B NEXRAD blocks,
 * ownship report (10), ownship geometric altitude (11), traffic report (20) and the AHRS messages
 * of the receivers with a built-in AHRS (0x4C 0x45 and 0x65 0x01).
 */
public class Decoder {
	private static final int MSG_HEARTBEAT = 0;
	private static final int MSG_UPLINK = 7;
	private static final int MSG_OWNSHIP = 10;
	private static final int MSG_OWNSHIP_GEOMETRIC_ALTITUDE = 11;
	private static final int MSG_TRAFFIC = 20;
	private static final int MSG_AHRS = 0x4C;
	private static final int MSG_AHRS_FOREFLIGHT = 0x65;

	/**
	 * Sent to the transponder: not part of GDL 90, and the device's own layout is not in the code.
	 * It carries what the configuration screen sets: id, ICAO address (3 bytes as held by
	 * ADSBDataManager), callsign (8 ASCII), squawk (4 ASCII digits), flags (bit 0 = IDENT).
	 */
	private static final int MSG_TRANSPONDER_CONFIG = 0x2B;

	private static final int PRODUCT_NEXRAD_REGIONAL = 63;
	private static final int PRODUCT_NEXRAD_CONUS = 64;

	/** Uplink: id, 3 bytes time of reception, 8 bytes UAT header and 424 bytes of frames. */
	private static final int UPLINK_LENGTH = 1 + 3 + 432;
	/** Ownship and traffic reports: id and 27 bytes. */
	private static final int REPORT_LENGTH = 28;

	private static final int[] CRC_TABLE = new int[256];

	static {
		for(int i = 0; i < 256; i++) {
			int crc = i << 8;
			for(int bit = 0; bit < 8; bit++)
				crc = ((crc << 1) ^ ((crc & 0x8000) != 0 ? 0x1021 : 0)) & 0xFFFF;
			CRC_TABLE[i] = crc;
		}
	}

	/**
	 * Estimated position uncertainty in metres for each NACp value (0 = unknown).
	 */
	private static final float[] NACP_ACCURACY = {
		Float.NaN, 18520f, 7408f, 3704f, 1852f, 926f, 555.6f, 185.2f, 92.6f, 30f, 10f, 3f
	};

	/**
	 * The last ownship fix. LocationUpdateRunnable copies it on the main thread.
	 */
	public volatile Location location = new Location("ADSB");

	private final ADSBDataManager.OnNexradReceivedListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Autopilot data comes from the main thread, where Android allows no network calls. */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();

	private final byte[] frame = new byte[1024];
	private int frameLength = 0;
	private boolean escaped = false;
	private boolean overflow = false;

	private volatile boolean useGps = false;
	private volatile boolean stopped = false;

	private volatile DateTime heartbeatTimestamp = null;
	private volatile DateTime lastOwnshipMessageTimestamp = null;
	private volatile DateTime lastUplinkMessageTimestamp = null;
	private volatile DateTime lastValidGpsFixTimestamp = null;
	private volatile DateTime regionalNexradTimestamp = null;
	private volatile DateTime conusNexradTimestamp = null;

	/** Mean seconds between uplink messages, smoothed; MAX_VALUE until two have arrived. */
	private volatile float uplinkRate = Float.MAX_VALUE;
	private long lastUplinkTime = 0;

	private int ownshipAddress = -1;
	private int geometricAltitudeFeet = Integer.MIN_VALUE;
	private long geometricAltitudeTime = 0;

	private final Object nexradLock = new Object();
	private final Map<Integer, byte[]> regionalBlocks = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> conusBlocks = new HashMap<Integer, byte[]>();
	private final Set<Integer> emptyRegionalBlocks = new HashSet<Integer>();
	private final Set<Integer> emptyConusBlocks = new HashSet<Integer>();

	private final Map<GroundStation, GroundStation> groundStations = new HashMap<GroundStation, GroundStation>();

	private static class DatagramSender implements Runnable {
		private final ADSBDataManager manager;
		private final List<byte[]> datagrams;

		DatagramSender(ADSBDataManager manager, List<byte[]> datagrams) {
			this.manager = manager;
			this.datagrams = datagrams;
		}

		@Override
		public void run() {
			for(byte[] bytes : datagrams)
				manager.sendToReceiver(bytes, bytes.length);
		}
	}

	public Decoder(ADSBDataManager.OnNexradReceivedListener listener) {
		this.listener = listener;
	}

	private static int crc(byte[] data, int offset, int length) {
		int crc = 0;
		for(int i = offset; i < offset + length; i++)
			crc = (CRC_TABLE[crc >> 8] ^ (crc << 8) ^ (data[i] & 0xFF)) & 0xFFFF;
		return crc;
	}

	private static int u8(byte[] m, int i) {
		return m[i] & 0xFF;
	}

	private static int u24(byte[] m, int i) {
		return (u8(m, i) << 16) | (u8(m, i + 1) << 8) | u8(m, i + 2);
	}

	private static int s16(byte[] m, int i) {
		return (short) ((u8(m, i) << 8) | u8(m, i + 1));
	}

	/**
	 * 24-bit signed value in semicircles (180 / 2^23 degrees).
	 */
	private static double semicircles(byte[] m, int i) {
		int raw = u24(m, i);
		if((raw & 0x800000) != 0)
			raw -= 0x1000000;
		return raw * 180.0 / 8388608.0;
	}

	/**
	 * Feeds received bytes; complete frames are decoded as they close.
	 */
	public void processData(byte[] data, int length) throws InterruptedException {
		if(Thread.interrupted())
			throw new InterruptedException();
		for(int i = 0; i < length; i++) {
			int b = data[i] & 0xFF;
			if(b == 0x7E) {
				if(frameLength > 0 && !overflow)
					handleFrame(frame, frameLength);
				frameLength = 0;
				escaped = false;
				overflow = false;
			}
			else if(b == 0x7D) {
				escaped = true;
			}
			else {
				if(escaped) {
					b ^= 0x20;
					escaped = false;
				}
				if(frameLength < frame.length)
					frame[frameLength++] = (byte) b;
				else
					overflow = true;
			}
		}
	}

	private void handleFrame(byte[] f, int length) {
		// Id, at least nothing else, and the two CRC bytes.
		if(length < 3)
			return;
		int received = u8(f, length - 2) | (u8(f, length - 1) << 8);
		if(crc(f, 0, length - 2) != received) {
			Log.w("SkyNav", "ADS-B frame with a bad CRC dropped");
			return;
		}
		int messageLength = length - 2;
		try {
			switch(u8(f, 0)) {
			case MSG_HEARTBEAT:
				decodeHeartbeat(f, messageLength);
				break;
			case MSG_UPLINK:
				decodeUplink(f, messageLength);
				break;
			case MSG_OWNSHIP:
				decodeOwnship(f, messageLength);
				break;
			case MSG_OWNSHIP_GEOMETRIC_ALTITUDE:
				if(messageLength >= 3) {
					geometricAltitudeFeet = s16(f, 1) * 5;
					geometricAltitudeTime = System.currentTimeMillis();
				}
				break;
			case MSG_TRAFFIC:
				decodeTraffic(f, messageLength);
				break;
			case MSG_AHRS:
				if(messageLength >= 16 && u8(f, 1) == 0x45)
					decodeAhrs(s16(f, 4), s16(f, 6), s16(f, 8), s16(f, 10), s16(f, 12), s16(f, 14));
				break;
			case MSG_AHRS_FOREFLIGHT:
				if(messageLength >= 8 && u8(f, 1) == 0x01) {
					int heading = (u8(f, 6) << 8) | u8(f, 7);
					decodeAhrs(s16(f, 2), s16(f, 4), heading == 0xFFFF ? 0x7FFF : heading & 0x7FFF, 0x7FFF, 0x7FFF,
							0x7FFF);
				}
				break;
			}
		} catch(Exception e) {
			Log.e("SkyNav", "Error decoding ADS-B message " + u8(f, 0) + ": " + e.toString());
		}
	}

	private void decodeHeartbeat(byte[] m, int length) {
		if(length < 7)
			return;
		heartbeatTimestamp = new DateTime(DateTimeZone.UTC);

		// A pending transponder configuration or IDENT goes out with the receiver's heartbeat.
		ADSBDataManager manager = ADSBDataManager.getInstance();
		if(!manager.getSkyGuardConfigStatus())
			sendTransponderConfig(manager);
	}

	private void sendTransponderConfig(ADSBDataManager manager) {
		byte[] message = new byte[17];
		message[0] = (byte) MSG_TRANSPONDER_CONFIG;
		byte[] icao = manager.getIcaoCode();
		if(icao != null)
			System.arraycopy(icao, 0, message, 1, 3);
		byte[] callsign = manager.getCallsignBytes();
		if(callsign != null)
			System.arraycopy(callsign, 0, message, 4, Math.min(8, callsign.length));
		byte[] squawk = manager.getTransponderCode();
		if(squawk != null)
			System.arraycopy(squawk, 0, message, 12, Math.min(4, squawk.length));
		message[16] = (byte) (manager.isIdentTriggered() ? 1 : 0);
		sendMessage(manager, message);

		manager.resetIdent();
		manager.setSkyGuardConfigStatus(true);
	}

	/**
	 * Frames a message (CRC, escapes, flags) and hands it to the receiver link.
	 */
	private void sendMessage(ADSBDataManager manager, byte[] message) {
		int crc = crc(message, 0, message.length);
		byte[] body = new byte[message.length + 2];
		System.arraycopy(message, 0, body, 0, message.length);
		body[message.length] = (byte) (crc & 0xFF);
		body[message.length + 1] = (byte) (crc >> 8);

		byte[] out = new byte[body.length * 2 + 2];
		int n = 0;
		out[n++] = 0x7E;
		for(byte b : body) {
			if(b == 0x7E || b == 0x7D) {
				out[n++] = 0x7D;
				out[n++] = (byte) (b ^ 0x20);
			}
			else
				out[n++] = b;
		}
		out[n++] = 0x7E;
		manager.sendToReceiver(out, n);
	}

	private void decodeUplink(byte[] m, int length) {
		if(length < UPLINK_LENGTH)
			return;
		long now = System.currentTimeMillis();
		lastUplinkMessageTimestamp = new DateTime(DateTimeZone.UTC);
		if(lastUplinkTime != 0) {
			float gap = (now - lastUplinkTime) / 1000f;
			uplinkRate = uplinkRate == Float.MAX_VALUE ? gap : 0.9f * uplinkRate + 0.1f * gap;
		}
		lastUplinkTime = now;

		// UAT header: ground station latitude and longitude (23 and 24 bits of 360 / 2^24 degrees),
		// position valid, then UTC coupled, application data valid and slot id.
		int p = 4;
		int rawLat = (u8(m, p) << 15) | (u8(m, p + 1) << 7) | (u8(m, p + 2) >> 1);
		int rawLon = ((u8(m, p + 2) & 0x01) << 23) | (u8(m, p + 3) << 15) | (u8(m, p + 4) << 7) | (u8(m, p + 5) >> 1);
		boolean positionValid = (u8(m, p + 5) & 0x01) != 0;
		boolean applicationDataValid = (u8(m, p + 6) & 0x20) != 0;
		if(positionValid) {
			double lat = rawLat * 360.0 / 16777216.0;
			if(lat > 90)
				lat -= 180;
			double lon = rawLon * 360.0 / 16777216.0;
			if(lon > 180)
				lon -= 360;
			GroundStation station = new GroundStation((float) lat, (float) lon, now);
			synchronized(groundStations) {
				GroundStation known = groundStations.get(station);
				if(known != null)
					known.setTimestamp(now);
				else
					groundStations.put(station, station);
			}
		}
		if(!applicationDataValid)
			return;

		// Information frames: 9 bits length, 3 reserved, 4 bits type; type 0 is a FIS-B APDU.
		int nexradProduct = 0;
		int end = p + 432;
		int pos = p + 8;
		while(pos + 2 <= end) {
			int frameLength = (u8(m, pos) << 1) | (u8(m, pos + 1) >> 7);
			int frameType = u8(m, pos + 1) & 0x0F;
			if(frameLength == 0)
				break;
			pos += 2;
			if(pos + frameLength > end)
				break;
			if(frameType == 0) {
				int product = decodeApdu(m, pos, frameLength);
				if(product != 0)
					nexradProduct = product;
			}
			pos += frameLength;
		}

		if(nexradProduct != 0)
			listener.onNexradReceived(nexradProduct);
	}

	/**
	 * Decodes one FIS-B APDU. Returns the NEXRAD product id when it held a NEXRAD block, else 0.
	 */
	private int decodeApdu(byte[] m, int p, int length) {
		if(length < 4)
			return 0;
		int b0 = u8(m, p), b1 = u8(m, p + 1), b2 = u8(m, p + 2), b3 = u8(m, p + 3);
		int product = ((b0 & 0x1F) << 6) | (b1 >> 2);
		boolean segmented = (b1 & 0x02) != 0;
		int timeOption = ((b1 & 0x01) << 1) | (b2 >> 7);
		int hours, minutes, header;
		if(timeOption < 2) {
			hours = (b2 & 0x7C) >> 2;
			minutes = ((b2 & 0x03) << 4) | (b3 >> 4);
			header = timeOption == 0 ? 4 : 5;
		}
		else {
			if(length < 5)
				return 0;
			hours = (b3 & 0x3E) >> 1;
			minutes = ((b3 & 0x01) << 5) | (u8(m, p + 4) >> 3);
			header = timeOption == 2 ? 5 : 6;
		}
		if(segmented || (product != PRODUCT_NEXRAD_REGIONAL && product != PRODUCT_NEXRAD_CONUS))
			return 0;
		if(!decodeNexradBlock(product == PRODUCT_NEXRAD_CONUS, m, p + header, length - header))
			return 0;

		DateTime time = productTime(hours, minutes);
		if(product == PRODUCT_NEXRAD_CONUS)
			conusNexradTimestamp = time;
		else
			regionalNexradTimestamp = time;
		return product;
	}

	/**
	 * The product's hours and minutes (UTC) on the latest day that doesn't put them in the future.
	 */
	private static DateTime productTime(int hours, int minutes) {
		DateTime now = new DateTime(DateTimeZone.UTC);
		if(hours > 23 || minutes > 59)
			return now;
		DateTime time = now.withTime(hours, minutes, 0, 0);
		if(time.isAfter(now.plusMinutes(5)))
			time = time.minusDays(1);
		return time;
	}

	/**
	 * A NEXRAD block: run-length flag, north/south flag, scale factor (2 bits) and a 20-bit block
	 * number, then either 128 bins as runs (intensity in the low 3 bits, run length - 1 above) or a
	 * list of empty blocks (a bitmap of the blocks that follow in the same row).
	 */
	private boolean decodeNexradBlock(boolean conus, byte[] m, int p, int length) {
		if(length < 3)
			return false;
		int b0 = u8(m, p);
		boolean runLength = (b0 & 0x80) != 0;
		boolean south = (b0 & 0x40) != 0;
		int scale = (b0 & 0x30) >> 4;
		int blockNumber = ((b0 & 0x0F) << 16) | (u8(m, p + 1) << 8) | u8(m, p + 2);

		Map<Integer, byte[]> blocks = conus ? conusBlocks : regionalBlocks;
		Set<Integer> empty = conus ? emptyConusBlocks : emptyRegionalBlocks;

		synchronized(nexradLock) {
			if(runLength) {
				byte[] bins = new byte[128];
				int bin = 0;
				for(int i = 3; i < length && bin < 128; i++) {
					int b = u8(m, p + i);
					int run = (b >> 3) + 1;
					while(run-- > 0 && bin < 128)
						bins[bin++] = (byte) (b & 0x07);
				}
				int key = south ? -blockNumber : blockNumber;
				blocks.put(key, bins);
				empty.remove(key);
			}
			else {
				// Bit j of bitmap byte i stands for the block 8 * i + j - 3 places on in the row;
				// the low half of the first byte holds the bitmap's length and bit 3 is the block
				// itself. Blocks of a coarser scale are 5 or 9 places apart, above 60 degrees
				// twice that.
				int step = (scale == 1 ? 5 : scale == 2 ? 9 : 1) * (blockNumber >= 405000 ? 2 : 1);
				int rowStart = blockNumber - (blockNumber % 450);
				int rowOffset = blockNumber % 450;
				markEmpty(blocks, empty, south ? -blockNumber : blockNumber);
				int bitmapLength = length > 3 ? u8(m, p + 3) & 0x0F : 0;
				for(int i = 0; i < bitmapLength && 3 + i < length; i++) {
					int bits = i == 0 ? u8(m, p + 3) & 0xF0 : u8(m, p + 3 + i);
					for(int j = 0; j < 8; j++) {
						if((bits & (1 << j)) != 0) {
							int n = rowStart + (rowOffset + step * (8 * i + j - 3)) % 450;
							markEmpty(blocks, empty, south ? -n : n);
						}
					}
				}
			}
		}
		return true;
	}

	private static void markEmpty(Map<Integer, byte[]> blocks, Set<Integer> empty, int key) {
		blocks.remove(key);
		empty.add(key);
	}

	private void decodeOwnship(byte[] m, int length) {
		if(length < REPORT_LENGTH)
			return;
		lastOwnshipMessageTimestamp = new DateTime(DateTimeZone.UTC);
		ownshipAddress = (u8(m, 1) & 0x0F) << 24 | u24(m, 2);

		int altitudeRaw = (u8(m, 11) << 4) | (u8(m, 12) >> 4);
		int misc = u8(m, 12) & 0x0F;
		int nacp = u8(m, 13) & 0x0F;
		int speedRaw = (u8(m, 14) << 4) | (u8(m, 15) >> 4);
		float track = u8(m, 17) * 360f / 256f;
		double lat = semicircles(m, 5);
		double lon = semicircles(m, 8);

		// Pressure altitude, 25 ft steps from -1000 ft; 0xFFF = none.
		float pressureAltitudeMeters = Float.NaN;
		if(altitudeRaw != 0xFFF)
			pressureAltitudeMeters = (altitudeRaw * 25 - 1000) * 0.3048f;
		if(!Float.isNaN(pressureAltitudeMeters) && ADSBDataManager.getInstance().setPressureAltFromADSB()) {
			Application application = Application.getInstance();
			application.setPressureAltitude(pressureAltitudeMeters);
			// The pressure at that altitude in the standard atmosphere, read against the altimeter
			// setting as the barometer path does.
			float pressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE
					* (float) Math.pow(1 - pressureAltitudeMeters / 44330f, 5.255f);
			application.setCorrectedPressureAltitude(SensorManager.getAltitude(application.altimeterSetting, pressure));
		}

		if(nacp == 0 || nacp >= NACP_ACCURACY.length || (lat == 0 && lon == 0))
			return;
		lastValidGpsFixTimestamp = new DateTime(DateTimeZone.UTC);
		if(!useGps)
			return;

		Location fix = new Location("ADSB");
		fix.setTime(System.currentTimeMillis());
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(NACP_ACCURACY[nacp]);
		// Location altitudes are above the WGS-84 ellipsoid, as message 11 gives them; without a
		// recent one the pressure altitude stands in.
		if(geometricAltitudeFeet != Integer.MIN_VALUE && System.currentTimeMillis() - geometricAltitudeTime < 5000)
			fix.setAltitude(geometricAltitudeFeet * 0.3048);
		else if(!Float.isNaN(pressureAltitudeMeters))
			fix.setAltitude(pressureAltitudeMeters);
		if(speedRaw != 0xFFF)
			fix.setSpeed(speedRaw * 0.514444f);
		// Track type 1 (true track) or 3 (true heading)
		if((misc & 0x03) == 1 || (misc & 0x03) == 3)
			fix.setBearing(track);
		location = fix;
		mainHandler.post(new LocationUpdateRunnable(this));
	}

	private void decodeTraffic(byte[] m, int length) {
		if(length < REPORT_LENGTH)
			return;
		int id = (u8(m, 1) & 0x0F) << 24 | u24(m, 2);
		// Some receivers also report the ownship as traffic.
		if(id == ownshipAddress)
			return;

		long now = System.currentTimeMillis();
		TrafficTarget target = new TrafficTarget();
		target.targetId = id;
		TrafficTarget previous = TrafficManager.getInstance().getTargetById(id);
		target.firstSeenTime = previous != null ? previous.firstSeenTime : now;
		target.lastUpdateTime = now;

		int nic = u8(m, 13) >> 4;
		double lat = semicircles(m, 5);
		double lon = semicircles(m, 8);
		if(nic != 0 || lat != 0 || lon != 0) {
			target.latitude = lat;
			target.longitude = lon;
		}

		int altitudeRaw = (u8(m, 11) << 4) | (u8(m, 12) >> 4);
		if(altitudeRaw != 0xFFF) {
			target.altitude = altitudeRaw * 25 - 1000;
			target.isPressureAltitude = true;
		}

		int speedRaw = (u8(m, 14) << 4) | (u8(m, 15) >> 4);
		if(speedRaw != 0xFFF)
			target.speed = speedRaw * 0.514444f;

		// Vertical velocity: 12-bit signed, 64 fpm steps; 0x800 = none. Arrows from 500 fpm.
		int verticalRaw = ((u8(m, 15) & 0x0F) << 8) | u8(m, 16);
		if(verticalRaw != 0x800) {
			int fpm = ((verticalRaw & 0x800) != 0 ? verticalRaw - 0x1000 : verticalRaw) * 64;
			target.climbing = fpm >= 500;
			target.descending = fpm <= -500;
		}
		target.track = u8(m, 17) * 360f / 256f;

		try {
			String callsign = new String(m, 19, 8, "US-ASCII").trim();
			target.callsign = callsign.length() > 0 ? callsign : null;
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		TrafficManager.getInstance().updateTarget(target);
	}

	/**
	 * Attitude in tenths: roll (right wing down positive), pitch (nose up positive), heading,
	 * slip/skid, yaw rate and G (tenths of G). 0x7FFF = not given. Used only while the receiver is
	 * the AHRS source.
	 */
	private void decodeAhrs(int roll, int pitch, int heading, int slipSkid, int yawRate, int g) {
		AHRSManager ahrs = AHRSManager.getInstance();
		if(!ahrs.isExternal())
			return;
		if(roll != 0x7FFF)
			ahrs.setRoll(roll / 10f);
		if(pitch != 0x7FFF)
			ahrs.setPitch(pitch / 10f);
		if(heading != 0x7FFF)
			ahrs.setYaw(heading / 10f);
		if(slipSkid != 0x7FFF)
			ahrs.setSlipSkid(slipSkid / 10f);
		if(yawRate != 0x7FFF)
			ahrs.setYawRate(yawRate / 10f);
		if(g != 0x7FFF)
			ahrs.setG(g / 10f);
	}

	public void setUseGps(boolean useGps) {
		this.useGps = useGps;
	}

	public boolean isUsingGps() {
		return useGps;
	}

	/**
	 * Whether the receiver is the GPS source, as init takes it back after a restart.
	 */
	public boolean getInputSource() {
		return useGps;
	}

	public void clearWeather() {
		synchronized(nexradLock) {
			regionalBlocks.clear();
			conusBlocks.clear();
			emptyRegionalBlocks.clear();
			emptyConusBlocks.clear();
		}
		regionalNexradTimestamp = null;
		conusNexradTimestamp = null;
	}

	/**
	 * Copies the regional block's 128 bins (4 rows of 32) into data. Returns true when there is
	 * nothing to copy, as the tile renderers read it.
	 */
	public boolean getBlockData(int block, byte[] data) {
		return copyBlock(regionalBlocks, block, data);
	}

	/**
	 * As getBlockData, for the CONUS product.
	 */
	public boolean getConusBlockData(int block, byte[] data) {
		return copyBlock(conusBlocks, block, data);
	}

	private boolean copyBlock(Map<Integer, byte[]> blocks, int block, byte[] data) {
		synchronized(nexradLock) {
			byte[] bins = blocks.get(block);
			if(bins == null)
				return true;
			System.arraycopy(bins, 0, data, 0, Math.min(bins.length, data.length));
			return false;
		}
	}

	public boolean isBlockEmpty(int block) {
		synchronized(nexradLock) {
			return emptyRegionalBlocks.contains(block);
		}
	}

	public boolean isConusBlockEmpty(int block) {
		synchronized(nexradLock) {
			return emptyConusBlocks.contains(block);
		}
	}

	public DateTime getConusNexradTimestamp() {
		return conusNexradTimestamp;
	}

	public DateTime getRegionalNexradTimestamp() {
		return regionalNexradTimestamp;
	}

	public DateTime getHeartbeatTimestamp() {
		return heartbeatTimestamp;
	}

	public DateTime getLastOwnshipMessageTimestamp() {
		return lastOwnshipMessageTimestamp;
	}

	public DateTime getLastUplinkMessageTimestamp() {
		return lastUplinkMessageTimestamp;
	}

	public DateTime getLastValidGpsFixTimestamp() {
		return lastValidGpsFixTimestamp;
	}

	/**
	 * Mean seconds between uplink messages: lower is better.
	 */
	public float getUplinkRate() {
		return uplinkRate;
	}

	/**
	 * Stations heard in the last minute.
	 */
	public GroundStation[] getGroundStations() {
		List<GroundStation> active = new ArrayList<GroundStation>();
		synchronized(groundStations) {
			Iterator<GroundStation> iterator = groundStations.values().iterator();
			while(iterator.hasNext()) {
				GroundStation station = iterator.next();
				if(station.getAge() > 60000)
					iterator.remove();
				else
					active.add(station);
			}
		}
		return active.toArray(new GroundStation[active.size()]);
	}

	public int getGroundStationCount() {
		return getGroundStations().length;
	}

	public void shutdown() {
		stopped = true;
		mainHandler.removeCallbacksAndMessages(null);
		sender.shutdown();
	}

	/**
	 * Sends the course for the last known fix at once.
	 */
	public void startAutopilot() {
		LocationData last = Application.getInstance().getLastLocation();
		if(last != null && last.location != null)
			updateAutopilot(last.location);
	}

	/**
	 * The receiver passes NMEA course sentences on to the autopilot: RMC, then RMB and APB while
	 * a route has a next waypoint, one datagram each.
	 */
	public void updateAutopilot(Location location) {
		if(stopped)
			return;
		ADSBDataManager manager = ADSBDataManager.getInstance();
		try {
			List<byte[]> datagrams = new ArrayList<byte[]>();
			String[] sentences = {
				NMEAFactory.getRMC(location), NMEAFactory.getRMB(location), NMEAFactory.getAPB(location)
			};
			for(String sentence : sentences) {
				if(sentence.length() > 0)
					datagrams.add(sentence.getBytes("US-ASCII"));
			}
			sender.execute(new DatagramSender(manager, datagrams));
		} catch(Exception e) {
			Log.e("SkyNav", "Error sending autopilot data: " + e.toString());
		}
	}
}
