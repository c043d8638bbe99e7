/*
 * Manages the link to an external ADS-B receiver, either as UDP datagrams over Wi-Fi or as a
 * Bluetooth RFCOMM stream, and hands the received bytes to a Decoder that it then exposes to
 * callers. init picks the transport from the current Wi-Fi SSID and a stored Bluetooth address,
 * registers a state receiver, and starts a ReceiverThread that loops until shutdown sets its stop
 * flag, wakes it and closes its sockets. A PlaybackThread can instead replay a recorded file
 * through the same decoder with its recorded timing. Most getters delegate to the decoder, so init
 * must run before them, and reset is shutdown followed by init.
 */
package com.velterio.skynav.adsb;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.ahrs.AHRSManager;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.PointD;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

public class ADSBDataManager {
	/**
	 * Lazily created by getInstance and kept for the life of the process; reset and shutdown reuse
	 * it rather than replacing it.
	 */
	private static ADSBDataManager instance;

	/**
	 * Splits the absolute block number by 450: the quotient times 4 gives the value called lon in
	 * arcminutes and the remainder times 48 gives lat, and both are divided by 60 into degrees.
	 * For example 900 gives rows 2, remainder 0, so lat 0 and lon 8 arcminutes, returned as
	 * Coordinate(0, 0.1333).
	 */
	public static Coordinate convertBlockNumberToLatLon(int number) {
		int lon, lat;
		if(Math.abs(number) >= 405000) {
			// Numbers of 405000 and above are counted from 405000 and get a fixed lon offset of
			// 3600 arcminutes (60 degrees) on top of the row count.
			int rows = ((Math.abs(number) - 405000) / 450);
			lat = ((Math.abs(number) - 405000) % 450) * 48;
			lon = ((rows * 4) + 3600);
		}
		else {
			int rows = (Math.abs(number) / 450);
			lat = (Math.abs(number) % 450) * 48;
			lon = (rows * 4);
		}
		// The remainder times 48 can reach 449 * 48 = 21552 arcminutes, so values past 10800 (180
		// degrees) are shifted down by 21600 into the negative range; for example a remainder of
		// 325 gives 15600, which becomes -6000, that is -100 degrees.
		if(lat > 10800)
			lat -= (10800 * 2);
		else if(lat < -10800)
			lat += (10800 * 2);
		// The sign of the block number carries the sign of lon here, mirroring how
		// convertLatLonToBlockNumber negates blocks south of the equator.
		if(number < 0)
			lon *= -1;
		return new Coordinate(lat / 60.0f, lon / 60.0f);
	}

	/**
	 * Builds a block number from 4-arcminute latitude rows of 450 columns each, with longitude
	 * counted eastward from 0 to 360 degrees. Latitudes of 60 degrees or more use 96-arcminute
	 * columns but double the column index, so the numbering keeps the same 450-wide stride. The
	 * result is negative for southern latitudes.
	 */
	public static int convertLatLonToBlockNumber(double lat, double lon) {
		// Moves western longitudes into 0..360 so the column index is never negative; -100 becomes
		// 260.
		if(lon < 0)
			lon = (lon + 360);
		int block;
		float latBlock;
		float blockLonSize;
		float lonBlockMultiplier;
		// Row index in whole 4-arcminute steps of the absolute latitude; 40.5 degrees is 2430
		// arcminutes, giving row 607.
		latBlock = (float) Math.floor((float) ((Math.abs(lat) * 60) / 4));
		if(Math.abs(lat) < 60) {
			blockLonSize = 48;
			lonBlockMultiplier = (float) 1.0;
		}
		else {
			blockLonSize = 96;
			lonBlockMultiplier = (float) 2.0;
		}
		// Worked example for lat 40.5, lon -100: row 607 times 450 is 273150, lon 260 is 15600
		// arcminutes, divided by 48 gives column 325, so the block is 273475. At lat 65 the same
		// longitude gives floor(15600 / 96) = 162, doubled to 324.
		block = (int) ((latBlock * 450) + ((float) Math.floor((float) ((Math.abs(lon) * 60)
				/ blockLonSize)) * lonBlockMultiplier));
		if(lat < 0)
			block *= -1;
		return block;
	}

	/**
	 * Not synchronized; the first call runs the constructor, which reads the stored squawk, ICAO
	 * and callsign preferences, so it needs the Application instance to exist.
	 */
	public static ADSBDataManager getInstance() {
		if(instance == null)
			instance = new ADSBDataManager();
		return instance;
	}

	private BluetoothAdapter bluetoothAdapter = null;

	/**
	 * Non-null only while a Bluetooth link is open or being opened; isConnected treats a non-null
	 * socket as connected, so failure paths set it back to null.
	 */
	private BluetoothSocket bluetoothSocket = null;

	/**
	 * Compared against the lowercased, unquoted SSID in isWifi, so it must be stored in lowercase;
	 * null means no custom network. setCustomSSID lowercases it, while init loads the stored value
	 * as is.
	 */
	private String customSsid = "";

	/**
	 * Bluetooth input stream read by the worker thread; closing it in shutdown is what ends a
	 * blocked serial read.
	 */
	private InputStream inputStream = null;

	/**
	 * Recreated on every init, so all decoder-backed getters throw NullPointerException until init
	 * has run once.
	 */
	Decoder decoder = null;

	volatile boolean recording = false;

	/**
	 * Sender of the first UDP packet after the socket is bound; sendToReceiver replies only to
	 * this address.
	 */
	private InetAddress remoteAddress;

	private ReceiverThread receiverThread;
	private PlaybackThread playbackThread;

	/**
	 * Set by shutdown before threads are stopped so a worker that exits afterwards knows the exit
	 * was requested and does not restart Android location updates.
	 */
	volatile boolean shuttingDown = false;

	/**
	 * Single listener handed to each new Decoder; it fans NEXRAD callbacks out to the registered
	 * list, so listeners survive a reset.
	 */
	private ListenerDispatcher listener = new ListenerDispatcher();

	/**
	 * Plain ArrayList iterated during dispatch, so a listener must not register or unregister from
	 * inside its own callback or the loop throws ConcurrentModificationException.
	 */
	private ArrayList<OnNexradReceivedListener> nexradListeners = new ArrayList<OnNexradReceivedListener>();

	private boolean identTriggered = false;

	private boolean skyGuardConfigStatus = true;

	private byte[] callsignBytes = null;

	private byte[] icaoBytes = null;

	private byte[] transponderBytes = null;

	private boolean autopilotEnabled = false;
	/**
	 * Unquoted SSID as reported at the last init, keeping its original case; cleared to empty by
	 * shutdown.
	 */
	String ssid = "";

	/**
	 * Lowercased, unquoted SSID cached by init and used first by the device checks below; shutdown
	 * sets it back to null so they fall back to a live WifiManager query.
	 */
	private String normalizedSsid = null;

	private boolean pressureAltFromAdsb = false;
	
	/**
	 * UDP port the worker binds; init overwrites it from the adsbWifiPort preference before any
	 * thread starts.
	 */
	private int wifiPort = 43211;

	/**
	 * init registers exactly one of these two depending on whether a Bluetooth address is stored;
	 * shutdown tries to unregister both.
	 */
	private BroadcastReceiver bluetoothStateReceiver = new BluetoothStateReceiver(this);
	private BroadcastReceiver wifiStateReceiver = new WifiStateReceiver(this);

	/**
	 * Replays a recorded stream through the shared decoder, pacing each chunk by its stored offset
	 * from the start of playback. Stopped by requestStop plus notify, or by interrupt, which makes
	 * the pending wait throw and ends the run through the outer catch.
	 */
	private class PlaybackThread extends Thread {
		private File file = null;

		private volatile boolean playing = false;
		private volatile boolean stopRequested = false;

		public PlaybackThread(File file) {
			this.file = file;
		}

		public boolean isPlaying() {
			return playing;
		}

		public void requestStop() {
			stopRequested = true;
		}

		@Override
		public void run() {
			playing = true;
			try {
				// Each record is a 4-byte big-endian millisecond offset, a 2-byte length and then
				// that many data bytes; readInt throws EOFException at the end of the file, which
				// is caught below and ends playback.
				DataInputStream stream = new DataInputStream(new FileInputStream(file));

				long startTime = System.currentTimeMillis();
				byte[] buffer = new byte[2048];
				boolean endOfFile = false;

				while(!endOfFile && !stopRequested) {
					int offset = stream.readInt();

					int length = (int) stream.readShort();

					// The buffer holds 2048 bytes, so a record length above that or a negative
					// short makes read throw, which also ends playback through the outer catch; a
					// short read is passed on with its real byte count.
					int bytesRead = stream.read(buffer, 0, length);
					endOfFile = bytesRead < 0;

					if(!endOfFile) {
						// Time still to wait until this record's offset; for an offset of 5000 ms
						// reached after 4200 ms of playback it waits 800 ms, and records that are
						// already late are decoded at once.
						int sleepTime = offset - (int) (System.currentTimeMillis() - startTime);
						if(sleepTime > 0) {
							// Waiting on the thread object itself lets shutdown wake it early with
							// notify so the stop flag is checked without waiting out the full
							// delay.
							synchronized(this) {
								wait(sleepTime);
							}
						}

						try {
							decoder.processData(buffer, bytesRead);
						} catch(Exception e) {
							Log.e("SkyNav", "Error parsing ADSB data stream: " + e.getMessage());
							e.printStackTrace();
							if(e instanceof InterruptedException)
								Thread.currentThread().interrupt();
						}
					}
				}

				stream.close();
			} catch(Exception e) {
				e.printStackTrace();
				playing = false;
			}

			playing = false;
		}
	}

	/**
	 * Forwards a decoder NEXRAD callback to each registered listener in registration order with
	 * the same blocks-left count.
	 */
	private class ListenerDispatcher implements OnNexradReceivedListener {
		@Override
		public void onNexradReceived(int blocksLeft) {
			for(OnNexradReceivedListener listener : nexradListeners)
				listener.onNexradReceived(blocksLeft);
		}
	}

	/**
	 * Worker that owns the live receiver connection; run chooses UDP or Bluetooth once at start
	 * from isWifi and returns when that loop ends, whether by stop request or by a connection
	 * error.
	 */
	private class ReceiverThread extends Thread {

		private volatile boolean stopRequested = false;
		private volatile DatagramSocket socket = null;

		/**
		 * Reads the Bluetooth stream in chunks of up to 1024 bytes until a stop is requested or
		 * the stream fails.
		 */
		private void readSerialStream() {
			try {
				byte[] buffer = new byte[1024];
				while(!stopRequested) {
					// Blocks until data arrives; at end of stream read returns -1, and that count
					// is passed to the decoder unchanged.
					int bytesRead = inputStream.read(buffer);
					try {
						decoder.processData(buffer, bytesRead);
					} catch(Exception e) {
						Log.e("SkyNav", "Error parsing ADSB data stream: " + e.getMessage());
						e.printStackTrace();
						if(e instanceof InterruptedException)
							Thread.currentThread().interrupt();
					}
					// Short pause after each chunk, done as a wait on this thread so the notify in
					// shutdown can cut it short.
					synchronized(this) {
						wait(10);
					}
				}
			} catch(InterruptedException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
				socket = null;
				if(!stopRequested) {
					try {
						if(bluetoothSocket != null)
							bluetoothSocket.close();
					} catch(IOException closeError) {
						closeError.printStackTrace();
					}
					bluetoothSocket = null;
				}
			}
		}

		/**
		 * Binds a UDP socket on the configured port, decodes each datagram and remembers its first
		 * sender; shutdown closes the socket to end a blocked receive, which lands in the generic
		 * catch.
		 */
		private void receiveUdpPackets() {
			try {
				int wifiPort = ADSBDataManager.this.wifiPort;
				// Binding fails if the port is still held, for example by a socket from a previous
				// init that was not closed, and the error ends the loop at once.
				socket = new DatagramSocket(wifiPort);
				remoteAddress = null;
				byte[] buffer = new byte[1024];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				while(!stopRequested) {
					// The same packet and 1024-byte buffer are reused, so only getLength bytes of
					// each datagram are valid and the decoder gets that length.
					socket.receive(packet);
					// Only the first sender is recorded; later packets from other hosts are still
					// decoded but never become the reply target.
					if(remoteAddress == null)
						remoteAddress = packet.getAddress();
					try {
						decoder.processData(packet.getData(), packet.getLength());
					} catch(Exception e) {
						Log.e("SkyNav", "Error parsing ADSB data stream: " + e.getMessage());
						e.printStackTrace();
						if(e instanceof InterruptedException)
							Thread.currentThread().interrupt();
					}
					// Same short pause as the serial loop, so shutdown can wake the thread with
					// notify.
					synchronized(this) {
						wait(10);
					}
				}
			} catch(InterruptedException e) {
				e.printStackTrace();
				if(socket != null && !socket.isClosed())
					socket.close();
				return;
			} catch(Exception e) {
				e.printStackTrace();
			}
			if(socket != null && !socket.isClosed())
				socket.close();
		}
		
		public void requestStop() {
			stopRequested = true;
		}

		@Override
		public void run() {
			// The name makes this worker easy to find in thread dumps and logs.
			setName("ADS-B Worker Thread");

			if(isWifi())
				receiveUdpPackets();
			else
				readSerialStream();

			// Reaching here without a shutdown means the connection ended on its own, so when the
			// receiver was the GPS source the phone's own location updates are started again.
			if(!shuttingDown) {
				if(decoder.isUsingGps())
					Application.getInstance().startAndroidLocationUpdates();
			}
		}
	}

	/**
	 * Loads the stored transponder settings once; squawk defaults to 1200, while the empty ICAO
	 * default is rejected by the length check and the empty callsign becomes eight spaces.
	 */
	private ADSBDataManager() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance()
				.getApplicationContext());

		setTransponderCode(sharedPrefs.getString("skyguard_squawk", "1200"));
		setIcaoCode(sharedPrefs.getString("skyguard_icao", ""));
		setCallsign(sharedPrefs.getString("skyguard_callsign", ""));
	}

	/**
	 * Sends bytes back to the receiver over the live UDP socket, to port 2000 of the first sender
	 * seen; it does nothing unless Wi-Fi is the transport, the worker is running and a packet has
	 * already arrived, and send errors are only printed.
	 */
	void sendToReceiver(byte[] buffer, int length) {
		if(isWifi() && receiverThread != null && !receiverThread.stopRequested && remoteAddress != null
				&& receiverThread.socket != null && !receiverThread.socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, length, remoteAddress, 2000);
				receiverThread.socket.send(packet);
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void clearFISBWeather() {
		decoder.clearWeather();
	}

	public void clearNexradListeners() {
		nexradListeners.clear();
	}

	public DateTime getCONUSNexradTimestamp() {
		return decoder.getConusNexradTimestamp();
	}

	public byte[] getCallsignBytes() {
		return callsignBytes;
	}

	public boolean getFISBBlockData(int block, byte[] data) {
		return decoder.getBlockData(block, data);
	}

	public boolean getFISBBlockDataConus(int block, byte[] data) {
		return decoder.getConusBlockData(block, data);
	}

	/**
	 * Collects the distinct block numbers covering a rectangle given as lon in x and lat in y,
	 * stepping 4 arcminutes of latitude and 0.8 degrees (48 arcminutes) of longitude per cell.
	 */
	public List<Integer> getFISBBlocks(PointD topLeft, PointD bottomRight) {
		List<Integer> blocks = new ArrayList<Integer>();
		// Step through the area block by block, with a margin around it
		for(double y = -4.0 / 12; y <= (bottomRight.y - topLeft.y) + (4.0 / 60); y += 4.0 / 60) {
			for(double x = -4.000000059604645; x <= 0.8f + (bottomRight.x - topLeft.x); x += 0.8) {
				int block = convertLatLonToBlockNumber(topLeft.y + y, topLeft.x + x);
				// contains on a list keeps the first-seen order but makes each insert linear in
				// the list size, which is acceptable for the small screen-sized grids walked here.
				if(!blocks.contains(block))
					blocks.add(block);
			}
		}
		return blocks;
	}

	public GroundStation[] getGroundStations() {
		return decoder.getGroundStations();
	}

	public DateTime getHeartbeatTimestamp() {
		return decoder.getHeartbeatTimestamp();
	}

	public byte[] getIcaoCode() {
		return icaoBytes;
	}

	public DateTime getLastOwnshipMessageTimestamp() {
		return decoder.getLastOwnshipMessageTimestamp();
	}

	public DateTime getLastUplinkMessageTimestamp() {
		return decoder.getLastUplinkMessageTimestamp();
	}

	public DateTime getLastValidGpsFixTimestamp() {
		return decoder.getLastValidGpsFixTimestamp();
	}

	public DateTime getRegionalNexradTimestamp() {
		return decoder.getRegionalNexradTimestamp();
	}

	public boolean getSkyGuardConfigStatus() {
		return skyGuardConfigStatus;
	}

	public byte[] getTransponderCode() {
		return transponderBytes;
	}

	public float getUplinkRate() {
		return decoder.getUplinkRate();
	}

	public int groundStationCount() {
		return decoder.getGroundStationCount();
	}

	/**
	 * Order matters: the decoder must exist before any worker starts, the port and SSID are read
	 * before isWifi is consulted, and exactly one state receiver is registered. Wi-Fi wins when
	 * the current SSID matches a known receiver; otherwise a stored Bluetooth address triggers a
	 * connection attempt, and with neither no worker is started.
	 */
	@SuppressLint("NewApi")
	public void init(Context context, boolean useGps, boolean recording) {
		// A fresh decoder per init drops any data and state from the previous session.
		decoder = new Decoder(listener);
		shuttingDown = false;
		decoder.setUseGps(useGps);
		this.recording = recording;
		this.pressureAltFromAdsb = PreferenceManager.getDefaultSharedPreferences(Application.getInstance().getApplicationContext()).getBoolean("adsbPressure", false);
		// The preference holds values such as 4000-generic; only the part before the first dash is
		// parsed as the port, so 43211-generic gives 43211, and a non-numeric prefix throws
		// NumberFormatException out of init.
		this.wifiPort = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(Application.getInstance().getApplicationContext())
				.getString("adsbWifiPort", isFreeFlight() || isStratux() || isPingBuddy() ? "4000-generic" : "43211-generic").split("-")[0]);

		WifiManager wifiManager = (WifiManager) Application.getInstance().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if(wifiInfo != null && wifiInfo.getSSID() != null) {
			// Android reports the SSID wrapped in double quotes when it is valid UTF-8, so the
			// quotes are stripped before the name is cached.
			normalizedSsid = wifiInfo.getSSID().toLowerCase(Locale.US);
			if(normalizedSsid.startsWith("\"") && normalizedSsid.endsWith("\""))
				normalizedSsid = normalizedSsid.substring(1, normalizedSsid.length() - 1);
		}

		// True when the SSID contains one of the substrings that mark a receiver with its own
		// attitude sensors; it sets whether external AHRS data is offered below.
		boolean builtIn = false;
		if(wifiInfo != null && wifiInfo.getSSID() != null) {
			builtIn = wifiInfo.getSSID().toLowerCase(Locale.US).contains("ilevil")
					|| wifiInfo.getSSID().toLowerCase(Locale.US).contains("skyguard")
					|| wifiInfo.getSSID().toLowerCase(Locale.US).contains("stratux")
					|| wifiInfo.getSSID().toLowerCase(Locale.US).contains("merlin-")
					|| wifiInfo.getSSID().toLowerCase(Locale.US).contains("flightbox") || wifiInfo.getSSID().toLowerCase(Locale.US).contains("bom-");
		}

		// Attempt to connect to the ADS-B receiver
		String address = PreferenceManager.getDefaultSharedPreferences(context).getString("adsbBTAddress", "");
		// Null when no custom network was ever saved; isWifi treats null as no custom SSID.
		customSsid = PreferenceManager.getDefaultSharedPreferences(context).getString("adsbSSID", null);
		ssid = "";
		
		if(wifiInfo != null && wifiInfo.getSSID() != null) {
			ssid = wifiInfo.getSSID();
			if(ssid.startsWith("\"") && ssid.endsWith("\""))
				ssid = ssid.substring(1, ssid.length() - 1);
		}

		// With no Bluetooth address the app watches Wi-Fi and connectivity changes, otherwise it
		// watches the Bluetooth adapter state.
		if(address.equals("")) {
			IntentFilter connectionStateFilter = new IntentFilter();
			connectionStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			connectionStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			Application.getInstance().getApplicationContext().registerReceiver(wifiStateReceiver, connectionStateFilter);
		}
		else {
			Application.getInstance().getApplicationContext().registerReceiver(bluetoothStateReceiver,
					new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
		}

		// Wi-Fi transport: the worker binds the UDP port, and when the receiver supplies GPS the
		// phone's location updates are stopped to avoid two position sources.
		if(isWifi()) {
			AHRSManager.getInstance().setIsAvailable(builtIn);
			AHRSManager.getInstance().setIsExternal(builtIn);

			receiverThread = new ReceiverThread();
			receiverThread.start();

			if(useGps)
				Application.getInstance().stopAndroidLocationUpdates();
		}
		else if(!address.equals("")) {
			// A missing or disabled adapter makes init return silently, leaving no worker and a
			// null Bluetooth socket.
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if(bluetoothAdapter == null)
				return;

			if(!bluetoothAdapter.isEnabled())
				return;

			try {
				BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

				// The insecure RFCOMM API needs API level 10, so older devices go straight to the
				// second attempt.
				if(Build.VERSION.SDK_INT >= 10) {
					try {
						bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(UUID
								.fromString("00001101-0000-1000-8000-00805F9B34FB"));
						// These log lines run after socket creation, before connect, so they only
						// mean a socket object was obtained.
						Log.i("SkyNav", "Connected to ADS-B receiver using method A");
					} catch(Exception e) {
						Log.e("SkyNav", "Error connecting to ADS-B receiver, going to try method B instead. Exception: "
								+ e.toString());
						bluetoothSocket = null;
					}
				}

				if(bluetoothSocket == null) {
					try {
						bluetoothSocket = device.createRfcommSocketToServiceRecord(UUID
								.fromString("00001101-0000-1000-8000-00805F9B34FB"));
						Log.i("SkyNav", "Connected to ADS-B receiver using method B");
					} catch(Exception e) {
						Log.e("SkyNav", "Error connecting to ADS-B receiver, going to try method C instead. Exception: "
								+ e.toString());
						bluetoothSocket = null;
					}
				}

				// Last fallback looks up createRfcommSocket by reflection and opens channel 1
				// directly instead of using the fixed service UUID.
				if(bluetoothSocket == null) {
					Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {
						int.class
					});
					bluetoothSocket = (BluetoothSocket) m.invoke(device, Integer.valueOf(1));
					Log.i("SkyNav", "Connected to ADS-B receiver using method C");
				}

				// connect blocks until the link is up or fails; the worker is started only after
				// the input stream is available.
				bluetoothSocket.connect();
				inputStream = bluetoothSocket.getInputStream();
				receiverThread = new ReceiverThread();
				receiverThread.start();

				if(useGps)
					Application.getInstance().stopAndroidLocationUpdates();
			} catch(Exception e) {
				Log.e("SkyNav", "Error connecting to ADS-B receiver: " + e.toString());
				bluetoothSocket = null;
				if(useGps)
					Application.getInstance().startAndroidLocationUpdates();
			}
		}
	}

	public boolean isAutopilotEnabled() {
		return autopilotEnabled;
	}

	/**
	 * The Wi-Fi case checks only the current SSID, not whether the worker thread is alive, so it
	 * can report true while no data is flowing.
	 */
	public boolean isConnected() {
		return isWifi() || bluetoothSocket != null || (playbackThread != null && playbackThread.isPlaying());
	}

	public boolean isConusFISBBlockEmpty(int blockNumber) {
		return decoder.isConusBlockEmpty(blockNumber);
	}

	public boolean isFISBBlockEmpty(int blockNumber) {
		return decoder.isBlockEmpty(blockNumber);
	}

	/**
	 * Reads the live SSID rather than the cached one, strips the quotes and applies the pattern
	 * test below; false when Wi-Fi is unavailable.
	 */
	public boolean isFreeFlight() {
		WifiManager wifiManager = (WifiManager) Application.getInstance().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if(wifiInfo != null && wifiInfo.getSSID() != null) {
				String ssid = wifiInfo.getSSID();
				if(ssid.startsWith("\"") && ssid.endsWith("\""))
					ssid = ssid.substring(1, ssid.length() - 1);
				return isFreeFlight(ssid);
			}
		}
		return false;
	}
	
	public boolean isFreeFlight(String ssid) {
		if(ssid == null)
			return false;
		
		// Case-sensitive on the leading digits and letter: a 1, a digit 2-9, a digit 0-5, any
		// digit, one letter and at least three more digits, so 1250A123 matches and 1150A123 does
		// not.
		return ssid.matches("1[2-9][0-5][0-9][a-zA-Z]\\d{3,}");
	}

	public boolean isIdentTriggered() {
		return identTriggered;
	}

	public boolean isNavWorx() {
		WifiManager wifiManager = (WifiManager) Application.getInstance().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if(wifiInfo != null && wifiInfo.getSSID() != null && wifiInfo.getSSID().toLowerCase(Locale.US).contains("navworx")) {
				return true;
			}
		}
		return false;
	}

	public boolean isPathfinder(String ssid) {
		return ssid.toLowerCase(Locale.US).contains("pathfinder");
	}

	/**
	 * Prefers the SSID cached by init and only queries the WifiManager when it is null, that is
	 * before init or after shutdown.
	 */
	public boolean isPingBuddy() {
		String ssid = normalizedSsid;
		if(ssid == null) {
			ssid = "";
			WifiManager wifiManager = (WifiManager) Application.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if(wifiManager != null) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if(wifiInfo != null && wifiInfo.getSSID() != null) {
					ssid = wifiInfo.getSSID().toLowerCase(Locale.US);
					if(ssid.startsWith("\"") && ssid.endsWith("\""))
						ssid = ssid.substring(1, ssid.length() - 1);
				}
			}
		}
		return isPingBuddy(ssid);
	}
	
	public boolean isPingBuddy(String ssid) {
		// Prefix test ignoring case, so ping-1234 and ECHO-1 both match; null gives false.
		return ssid == null ? false : (ssid.toLowerCase(Locale.US).startsWith("ping-") || ssid.toLowerCase(Locale.US).startsWith("echo-"));
	}

	public boolean isRecordPlaying() {
		return isConnected() && playbackThread != null && playbackThread.isPlaying();
	}

	public boolean isSkyGuard() {
		WifiManager wifiManager = (WifiManager) Application.getInstance().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if(wifiInfo != null && wifiInfo.getSSID() != null && wifiInfo.getSSID().toLowerCase(Locale.US).contains("skyguard")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The fallback keeps the quotes Android adds, which is harmless because the test below only
	 * looks for substrings.
	 */
	public boolean isStratux() {
		String ssid = normalizedSsid;
		if(ssid == null) {
			ssid = "";
			WifiManager wifiManager = (WifiManager) Application.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if(wifiManager != null) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if(wifiInfo != null && wifiInfo.getSSID() != null)
					ssid = wifiInfo.getSSID().toLowerCase(Locale.US);
			}
		}
		return isStratux(ssid);
	}

	public boolean isStratux(String ssid) {
		// Unlike the other string checks this one has no null guard, so a null SSID throws
		// NullPointerException.
		String lowercase = ssid.toLowerCase(Locale.US);
		return lowercase.contains("stratux") || lowercase.contains("flightbox") || lowercase.contains("merlin-");
	}

	public boolean isUsingGps() {
		return decoder.isUsingGps();
	}

	/**
	 * Queries the WifiManager on every call, so the result follows the network the phone is on now
	 * rather than the one seen at init.
	 */
	public boolean isWifi() {
		boolean wifi = false;
		WifiManager wifiManager = (WifiManager) Application.getInstance().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if(wifiInfo != null) {
				String ssid = wifiInfo.getSSID();
				if(ssid != null) {
					if(ssid.startsWith("\"") && ssid.endsWith("\""))
						ssid = ssid.substring(1, ssid.length() - 1);
					ssid = ssid.toLowerCase(Locale.US);
					// The custom SSID must match the whole lowercased name, while the built-in
					// receivers are matched by prefix, substring or pattern.
					wifi = (customSsid != null && ssid.equals(customSsid)) || ssid.startsWith("lynx")
							|| isStratux(ssid) || ssid.contains("navworx") || ssid.contains("ilevil")
							|| ssid.startsWith("bom-") || ssid.contains("skyguard")
							|| isPingBuddy(ssid) || isFreeFlight(ssid) || isPathfinder(ssid);
				}
			}
		}
		return wifi;
	}

	/**
	 * Uses the cached or live lowercase, unquoted SSID and the same two tests init uses when
	 * deciding on a receiver with its own sensors.
	 */
	public boolean isiLevil() {
		String ssid = normalizedSsid;
		if(ssid == null) {
			ssid = "";
			WifiManager wifiManager = (WifiManager) Application.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if(wifiManager != null) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if(wifiInfo != null && wifiInfo.getSSID() != null) {
					ssid = wifiInfo.getSSID().toLowerCase(Locale.US);
					if(ssid.startsWith("\"") && ssid.endsWith("\""))
						ssid = ssid.substring(1, ssid.length() - 1);
				}
			}
		}
		return ssid.contains("ilevil") || ssid.startsWith("bom-");
	}

	/**
	 * Interrupting the previous player makes its pending wait throw, which ends its loop; a thread
	 * that is decoding at that moment instead has its interrupt flag set and keeps reading until
	 * the file or its next wait ends it.
	 */
	public void playRecording(File file) {
		if(playbackThread != null)
			playbackThread.interrupt();
		playbackThread = new PlaybackThread(file);
		playbackThread.start();
	}

	public void registerNexradListener(OnNexradReceivedListener listener) {
		nexradListeners.add(listener);
	}

	/**
	 * Recording is always switched off after a reset, whatever it was before.
	 */
	public void reset(Context context, boolean useGps) {
		shutdown();
		init(context, useGps, false);
	}

	public void resetIdent() {
		identTriggered = false;
	}

	/**
	 * The callsign is forced to exactly 8 ASCII characters, cutting long ones and padding short
	 * ones with spaces; N123 becomes N123 followed by four spaces.
	 */
	public void setCallsign(String callsign) {
		if(callsign.length() > 8)
			callsign = callsign.substring(0, 8);
		while(callsign.length() < 8)
			callsign += " ";

		try {
			callsignBytes = callsign.getBytes("US-ASCII");
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void setCustomSSID(Context context, String ssid) {
		if(ssid != null && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		// Stored lowercased and unquoted so isWifi can compare it directly; null or empty clears
		// it, and commit writes the preference synchronously.
		this.customSsid = (ssid == null || ssid.equals("") ? null : ssid.toLowerCase(Locale.US));
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putString("adsbSSID", customSsid)
				.commit();
	}

	public void setIcaoCode(byte leastSignificant, byte middle, byte mostSignificant) {
		if(icaoBytes == null)
			icaoBytes = new byte[3];
		icaoBytes[0] = leastSignificant;
		icaoBytes[1] = middle;
		icaoBytes[2] = mostSignificant;
	}

	/**
	 * Accepts only 6-character strings and otherwise keeps the previous bytes, which stay null if
	 * none were ever set. Each pair of hex digits fills one byte in string order, so A1B2C3 gives
	 * 0xA1, 0xB2, 0xC3 at indexes 0, 1 and 2.
	 */
	public void setIcaoCode(String icao) {
		int len = icao.length();
		if(len != 6)
			return;
		if(icaoBytes == null)
			icaoBytes = new byte[3];
		for(int i = 0; i < len; i += 2)
			icaoBytes[i / 2] = (byte) ((Character.digit(icao.charAt(i), 16) << 4) + Character.digit(
					icao.charAt(i + 1), 16));
	}

	/**
	 * Returns the adsbPressure preference read at the last init, false by default.
	 */
	public boolean setPressureAltFromADSB() {
		return pressureAltFromAdsb;
	}

	public void setRecord(boolean record) {
		recording = record;
	}

	public void setSkyGuardConfigStatus(boolean isComplete) {
		skyGuardConfigStatus = isComplete;
	}

	/**
	 * Only 4-character codes are kept, as their ASCII bytes; any other length leaves the previous
	 * code in place.
	 */
	public void setTransponderCode(String code) {
		if(code.length() != 4)
			return;
		try {
			transponderBytes = code.getBytes("US-ASCII");
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the GPS source changes while connected, phone location updates are stopped for the
	 * receiver or restarted for the phone, and they end up stopped whenever the receiver GPS is in
	 * use. Before init the null decoder throws, and that is caught and printed.
	 */
	public void setUseGps(boolean useGps) {
		try {
			if(decoder.isUsingGps() != useGps) {
				if(useGps && isConnected())
					Application.getInstance().stopAndroidLocationUpdates();
				else if(!useGps && isConnected())
					Application.getInstance().startAndroidLocationUpdates();
				decoder.setUseGps(useGps);
			}
			if(decoder.isUsingGps() && isConnected())
				Application.getInstance().stopAndroidLocationUpdates();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops both workers, closes the Bluetooth link and shuts the decoder down, then clears the
	 * cached SSIDs; it dereferences the decoder, so it must follow at least one init.
	 */
	public void shutdown() {
		shuttingDown = true;

		autopilotEnabled = false;

		AHRSManager.getInstance().setIsAvailable(false);
		AHRSManager.getInstance().setIsExternal(false);

		try {
			// init registered only one of the two receivers, and unregistering one that is not
			// registered throws IllegalArgumentException, hence the empty catches.
			Application.getInstance().getApplicationContext().unregisterReceiver(bluetoothStateReceiver);
		} catch(Exception e) {
		}
		
		try {
			Application.getInstance().getApplicationContext().unregisterReceiver(wifiStateReceiver);
		} catch(Exception e) {
		}

		if(receiverThread != null) {
			receiverThread.requestStop();
			// requestStop alone leaves a thread waiting. notify wakes wait(10) so the flag is seen.
			synchronized(receiverThread) {
				receiverThread.notify();
			}
			// Closing the UDP socket ends a pending receive, so the port is free for the next init.
			DatagramSocket socket = receiverThread.socket;
			if(socket != null)
				socket.close();
		}
		if(playbackThread != null) {
			playbackThread.requestStop();
			synchronized(playbackThread) {
				playbackThread.notify();
			}
		}
		// Closing the input stream ends a read blocked in the Bluetooth worker; the socket is
		// nulled even when it was already null so isConnected reports false afterwards.
		try {
			if(inputStream != null)
				inputStream.close();
			if(bluetoothSocket != null)
				bluetoothSocket.close();
			bluetoothSocket = null;
		} catch(Exception e) {
			Log.e("SkyNav", "Error disconnecting from ADS-B receiver: " + e.toString());
		}

		// Called after both workers were told to stop, though neither is joined, so a worker may
		// still be finishing its last chunk.
		decoder.shutdown();
		ssid = "";
		normalizedSsid = null;
	}

	/**
	 * The decoder autopilot is started only on the switch to enabled and only for receivers
	 * matched by isiLevil; switching off just clears the flag.
	 */
	public void toggleAutopilot() {
		autopilotEnabled = !autopilotEnabled;
		if(isiLevil() && autopilotEnabled)
			decoder.startAutopilot();
	}

	public void triggerIdent() {
		identTriggered = true;
	}

	/**
	 * Removes the first equal entry; unknown listeners are ignored.
	 */
	public void unregisterNexradListener(OnNexradReceivedListener listener) {
		nexradListeners.remove(listener);
	}

	/**
	 * Positions are forwarded to the decoder only while the autopilot flag is set, so updates sent
	 * while it is off are dropped.
	 */
	public void updateiLevilAutopilot(Location rawlocation) {
		if(autopilotEnabled)
			decoder.updateAutopilot(rawlocation);
	}

	public interface OnNexradReceivedListener {
		public void onNexradReceived(int blocksLeft);
	}
}
