/*
 * Holds the process-wide state of the navigation app and feeds position and sensor data to the
 * rest of it. Platform location fixes arrive in onLocationChanged, are converted to MSL altitude
 * and completed with bearing, speed, yaw rate and terrain clearance, then passed to the route,
 * track recorder, breadcrumbs, autopilot, traffic and obstacle managers and every registered
 * listener. Sensor events update smoothed pressure altitude, vertical speed and a compass heading,
 * which also stands in for bearing when ground speed is low. Other code reaches this object
 * through getInstance. initApplication must run before location or sensor updates, because it sets
 * the storage folders, preferences, locationManager and the first lastLocation. Screens then call
 * acquireBinding and releaseBinding so that sensors and data managers start only on the first
 * binding.
 */
package com.velterio.skynav;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.velterio.skynav.adsb.ADSBDataManager;
import com.velterio.skynav.ahrs.AHRSManager;
import com.velterio.skynav.autopilot.AutopilotManager;
import com.velterio.skynav.bluetoothgps.BluetoothGpsManager;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.tfr.TfrUpdateManager;
import com.velterio.skynav.tiles.TerrainTileServer;
import com.velterio.skynav.traffic.TrafficManager;
import com.velterio.skynav.traffic.ZaonManager;
import com.velterio.skynav.ui.map.MapFragment;
import com.velterio.skynav.ui.map.MapView2;
import com.velterio.skynav.ui.map.tileprovider.modules.SeamlessTileProvider;
import com.velterio.skynav.wx.WxUpdateManager;
import com.velterio.skynav.xm.XMManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registered as its own preference, location and sensor listener, so all three kinds of callback
 * share the fields below without further wiring.
 */
public class Application extends android.app.Application implements SharedPreferences.OnSharedPreferenceChangeListener,
		android.location.LocationListener, SensorEventListener {

	/**
	 * Assigned in the constructor, so getInstance returns this object once the platform has
	 * created the application.
	 */
	private static Application sInstance;

	/**
	 * Time of the last SSID check in isInternetReachable; the cached answer below is reused for 30
	 * seconds after it.
	 */
	private static long lastInternetCheck = 0;

	private static boolean internetReachable;

	String gcmRegistrationId;
	public String uid;
	public String email;
	public String password;
	public File externalDir;
	public File dataDir;
	public final String gcmSenderId = "YOUR_GCM_SENDER_ID";
	/**
	 * 1000 * 60 * 2 = 120000 ms, the shortest gap between two flight-tracking uploads.
	 */
	private final int uploadIntervalMillis = 1000 * 60 * 2;
	private long lastPressureSampleTime;
	LocationManager locationManager;
	private LocationData lastLocation;
	private float averageSpeed;

	public final boolean defaultFlag = false;

	public int altitudeSource = -1;
	public float altimeterSetting = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;
	public boolean altimeterUseInches = true;
	public boolean useBarometerAltitude = false;
	/**
	 * Floats are kept as raw int bits in AtomicIntegers so sensor callbacks can publish them and
	 * other threads read them without locking; NaN means no reading has arrived yet.
	 */
	private AtomicInteger pressureAltitudeBits = new AtomicInteger(Float.floatToIntBits(Float.NaN));
	private AtomicInteger correctedPressureBits = new AtomicInteger(Float.floatToIntBits(Float.NaN));
	private AtomicInteger indicatedAirspeedBits = new AtomicInteger(Float.floatToIntBits(Float.NaN));
	/**
	 * Vertical speed in feet per minute, rounded down toward zero to a multiple of ten by
	 * onSensorChanged.
	 */
	private AtomicInteger verticalSpeedValue = new AtomicInteger();
	public String serviceUrl = "https://services.flightapp.example/api2_0_0";

	/**
	 * Weight of the newest sample in the averages for speed and pressure altitude: new = 0.25 *
	 * sample + 0.75 * previous.
	 */
	private final float smoothingFactor = 0.25f;

	/**
	 * Replaced by the route read back from route.obj in initApplication and by every call to
	 * setActiveRoute.
	 */
	private Route activeRoute = new Route();

	private TrackRecorder trackRecorder = null;

	private BreadCrumbs breadcrumbs = new BreadCrumbs();

	boolean gpsAvailable = false;

	/**
	 * Created when the application object is built, so posted tasks run on that thread's looper.
	 */
	private Handler handler = new Handler();

	private float[] magneticReadings = new float[3];
	private float[] accelReadings = new float[3];
	private float[] accelFiltered = new float[3];
	private float[] magFiltered = new float[3];
	/**
	 * Low-pass gains: accelerometer samples carry 10% weight, magnetometer samples only 1%, so the
	 * magnetic vector changes far more slowly.
	 */
	private final float fastFilterGain = .1f;
	private final float slowFilterGain = .01f;
	/**
	 * Compass heading in degrees from onSensorChanged; onLocationChanged uses it as the bearing
	 * when ground speed is below 2 m/s.
	 */
	private float headingDegrees = 0;
	private List<LocationListener> locationListeners = new ArrayList<LocationListener>();

	MapView2 mapView = null;

	GoogleCloudMessaging gcmClient = null;
	private long lastFlightPlanUpload = 0;
	private boolean efbMode = false;
	private Runnable startRunnable = new MapInvalidateTask(this);

	private float defaultCourse = (float) 315.0;
	private double defaultLatitude = 30.33;
	private double defaultLongitude = -81.68;

	/**
	 * Counts acquireBinding calls; only the first one starts sensors and managers.
	 */
	int bindingCount = 0;
	private Handler releaseHandler = new Handler();
	private Runnable releaseRunnable = new ResourceReleaser(this);

	private long lastLocationSaveTime = 0;
	/**
	 * Bearing of the most recent fix, or the compass heading when the fix was too slow to have a
	 * usable bearing.
	 */
	private float lastBearing = 0;

	public int generation = 1;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Signed difference from angle1 to angle2 in degrees, kept within -180..180.
	 *
	 * @return the angle difference, or 0 if either angle is outside 0..360
	 */
	private float angleDifference(float angle1, float angle2) {
		// both angles must be within 0..360
		if (angle1 > 360f || angle1 < 0f || angle2 > 360f || angle2 < 0f) {
			// Inputs outside 0..360 give no turn at all instead of a wrapped value.
			return 0f;
		}

		// Raw difference; it can be anywhere from -360 to 360 before the wrap below.
		float angleDiff = angle2 - angle1;

		// Find the difference not greater than 180deg or smaller than -180deg
		if (Math.abs(angleDiff) <= 180f) {
			// An exact half turn in either direction is reported as +180.
			if (Math.abs(angleDiff) == 180f) {
				return Math.abs(angleDiff);
			} else {
				return angleDiff;
			}
		} else {
			// Wraps the long way round to the short way, e.g. 350 to 10: diff -340, angle2 <
			// angle1, 360 - 340 = 20; 10 to 350: diff 340, 340 - 360 = -20.
			if (angle2 > angle1) {
				return (Math.abs(angleDiff) - 360f);
			} else {
				return (360f - Math.abs(angleDiff));
			}
		}
	}

	/**
	 * Looking up the app's own package should always succeed, so a failure is turned into an
	 * unchecked exception instead of being returned.
	 */
	private int getVersionCode() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private String readFile(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		String text = readStream(in);
		in.close();

		return text;
	}

	/**
	 * Reads the stream to its end in 512-byte chunks, turning each chunk into text with the
	 * platform's default charset.
	 */
	private String readStream(FileInputStream in) throws IOException {
		StringBuffer str = new StringBuffer();

		byte[] buffer = new byte[512];
		int len;
		while ((len = in.read(buffer)) != -1) {
			str.append(new String(buffer, 0, len));
		}

		return str.toString();
	}

	/**
	 * Replaces the app-private file route1.rte with value; the key argument is not used.
	 */
	private void saveRouteToInternal(String k, String value) throws IOException {
		ContextWrapper w = new ContextWrapper(this);

		/* Open a private file associated with this Context's application package for writing */
		FileOutputStream fos = w.openFileOutput("route1.rte", Context.MODE_PRIVATE);
		fos.write(value.getBytes());
		fos.close();
	}

	/**
	 * Writes the same file name under externalDir; returns without writing when external storage
	 * is not mounted.
	 */
	private void saveRouteToStorage(String k, String v) throws IOException {
		File f = new File(getInstance().externalDir + "/route1.rte");

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return;
		}

		// Makes sure the folder exists before FileWriter creates the file in it.
		getInstance().externalDir.mkdirs();

		FileWriter fw = new FileWriter(f);
		fw.write(v);
		fw.close();
	}

	/**
	 * Returns null when the private file is missing or cannot be read; the error is logged only.
	 */
	private String loadRouteFromInternal(String k) {
		String r = null;

		ContextWrapper w = new ContextWrapper(this);
		try {
			FileInputStream fis = w.openFileInput("route1.rte");
			r = readStream(fis);
			fis.close();
		} catch (Exception e) {
			Log.e("SkyNav", e.toString());
		}

		return r;
	}

	/**
	 * Returns null when storage is not mounted, the file does not exist or reading fails.
	 */
	private String loadRouteFromStorage(String k) {
		File f = new File(getInstance().externalDir + "/route1.rte");
		String r = null;

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}

		try {
			if (f.exists()) {
				r = readFile(f);
			}
		} catch (Exception e) {
			Log.e("SkyNav", e.toString());
		}
		return r;
	}

	/**
	 * Returns an empty string when no id is stored or when it was stored under another version
	 * code, which makes initApplication register again.
	 */
	private String getGcmRegistrationId() {
		String registrationId = "";

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		registrationId = prefs.getString("gcm_reg_id", "");

		if (registrationId.isEmpty()) {
			Log.i("SkyNav", "Registration not found.");
			return "";
		}

		// Integer.MIN_VALUE as the default makes a missing version count as a changed version.
		int registeredVersion = prefs.getInt("gcm_app_version", Integer.MIN_VALUE);
		if (registeredVersion != getVersionCode()) {
			Log.i("SkyNav", "App version changed.");
			return "";
		}

		return registrationId;
	}

	/**
	 * Uploads a position only when a messaging client exists, the aircraft moves at 3 m/s or more,
	 * two minutes have passed since the last upload and a user id is known.
	 */
	private void sendFlightTracking(Location l) {
		if (gcmClient == null) {
			return;
		}

		float gs = l.getSpeed();

		if (gs < 3) {
			return;
		}

		// lastFlightPlanUpload + 120000 ms still ahead of the clock means an upload was started
		// less than two minutes ago.
		if (lastFlightPlanUpload + uploadIntervalMillis > System.currentTimeMillis()) {
			return;
		}

		if (uid != null && !uid.equals("")) {
			// The timestamp is set before the task starts, so fixes that arrive while it runs are
			// throttled as well.
			lastFlightPlanUpload = System.currentTimeMillis();
			new LocationTrackingTask(this, l).execute(new Void[] { null, null, null });
		}
	}

	private void startSensorsAndGps() {
		try {
			SensorManager sensors = (SensorManager) this.getSystemService(SENSOR_SERVICE);

			// Only enable if no external AHRS is in use
			if (Utility.isGyroAvailable(this) && Utility.isICS() && !AHRSManager.getInstance().isExternal()) {
				// Gyro samples come at the fastest rate because they feed the internal AHRS; the
				// AHRS is marked available only when the user enabled it.
				sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
				boolean internalAhrsEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enableInternalAhrs", false);
				AHRSManager.getInstance().setIsAvailable(internalAhrsEnabled);
				AHRSManager.getInstance().setIsExternal(false);

				if (internalAhrsEnabled) {
					AHRSManager.getInstance().init();
				}
			}

			// Pressure only drives altitude and vertical speed, so the slower UI rate is enough.
			if (Utility.isBarometerAvailable(this)) {
				sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_UI);
			}

			// Heading needs both vectors, so neither sensor is registered unless both exist.
			if (Utility.isAccelerometerAvailable(this) && Utility.isMagnetometerAvailable(this)) {
				sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
				sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
			}

			// Platform GPS is skipped in EFB mode and when a connected ADS-B receiver supplies the
			// position.
			if (!efbMode && (!ADSBDataManager.getInstance().isConnected() || !ADSBDataManager.getInstance().isUsingGps())) {
				// Removing first keeps a repeated call from leaving two registrations for this
				// listener.
				locationManager.removeUpdates(this);

				// request updates as often as the GPS provider delivers them
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

				gpsAvailable = true;
			}
		} catch (Exception e) {
			Toast.makeText(this, "Error: could not initialize the GPS system", Toast.LENGTH_LONG).show();
			Log.e("SkyNav", "Error requesting location updates: " + e.toString());
			gpsAvailable = false;
		}

	}

	/**
	 * Undoes startSensorsAndGps: drops location updates, every sensor registration of this
	 * listener, and the AHRS; failures are logged and not thrown.
	 */
	final void stopSensorsAndGps() {
		try {
			locationManager.removeUpdates(this);

			SensorManager sensors = (SensorManager) this.getSystemService(SENSOR_SERVICE);
			sensors.unregisterListener(this);
			AHRSManager.getInstance().destroy();
		} catch (Exception e) {
			Log.e("SkyNav", "Error removing location updates: " + e.toString());
		}
	}

	public static Application getInstance() {
		return sInstance;
	}

	/**
	 * Publishes this object for getInstance as soon as the platform builds it, before onCreate.
	 */
	public Application() {
		super();
		sInstance = this;
		generation = 1;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Stores the registration id together with the current version code, the pair that
	 * getGcmRegistrationId checks.
	 */
	final void storeGcmRegistration() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int appVersion = getVersionCode();

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("gcm_reg_id", gcmRegistrationId);
		editor.putInt("gcm_app_version", appVersion);
		editor.commit();
	}

	/**
	 * Reference-counted start-up: the first binding cleans downloads, starts the dimmer service,
	 * initializes the data, traffic, sensor and Bluetooth GPS managers; later bindings only
	 * increment the count.
	 */
	public void acquireBinding() {
		bindingCount++;
		if (bindingCount == 1) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			Utility.cleanupDownloads();

			startService(new Intent(this, DimmerService.class));

			XMManager.getInstance().init();
			TfrUpdateManager.getInstance().init();
			WxUpdateManager.getInstance().init();

			ADSBDataManager.getInstance().init(this, PreferenceManager.getDefaultSharedPreferences(this).getBoolean("adsbGps", false),
					false);
			// The Zaon settings are stored as strings and parsed here, with 6 and 2500 used when
			// they are unset.
			ZaonManager.getInstance().init(this, Integer.parseInt(prefs.getString("zaonRangeSensitivity", "6")),
					Integer.parseInt(prefs.getString("zaonAltitudeDiscretion", "2500")), prefs.getBoolean("zaonMute", false));
			startSensorsAndGps();

			BluetoothGpsManager.getInstance().init(this);

			// Math.random() * 30000 + 15000 gives a delay between 15 and just under 45 seconds.
			new Handler().postDelayed(new ForceUpdateRunnable(this), (int) (Math.random() * 30000) + 15000);

			// Bluetooth is turned on first because the autopilot output goes over it; the init
			// runs on its own thread.
			if (prefs.getBoolean("autopilotOutput", false)) {
				if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
					BluetoothAdapter.getDefaultAdapter().enable();
					Toast.makeText(this, "Enabling Bluetooth for autopilot output...",
							Toast.LENGTH_LONG).show();
				}

				(new Thread(new AutopilotInitRunnable(this), "Autopilot Init")).start();
			}

		}

		// Runs on every binding, not only the first, so the speech manager singleton exists
		// whenever a screen is bound.
		SpeechManager.getInstance();
	}

	public void addLocationListener(LocationListener l) {
		locationListeners.add(l);
	}

	public void clearMapView() {
		mapView = null;
	}

	/**
	 * Forces bindingCount to 1 and runs the releaser at once instead of after the releaseBinding
	 * delay, then ends the process.
	 */
	public void exitAppImmediate() {
		bindingCount = 1;
		releaseRunnable.run();

		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Clears the stored login from the Authentication preferences and the four cached entries in
	 * Authorization, then blanks the fields.
	 */
	public void forgetLoginData() {
		SharedPreferences.Editor editor = getSharedPreferences("Authentication", Context.MODE_PRIVATE).edit();
		editor.remove("email");
		editor.remove("uid");
		editor.remove("password");
		editor.commit();

		SharedPreferences.Editor authEditor = getInstance().getSharedPreferences("Authorization", Context.MODE_PRIVATE).edit();
		authEditor.remove("_expiry");
		authEditor.remove("_lastChecked");
		authEditor.remove("_unlocked");
		authEditor.remove("_lastCheckedUnlocked");
		authEditor.commit();

		password = "";
		email = "";
		uid = "";
	}

	public Route getActiveRoute() {
		return activeRoute;
	}

	/**
	 * averageSpeed is in metres per second as Location reports it; e.g. 10 m/s gives 36 km/h,
	 * 22.37 mph or 19.44 knots, and any other unit returns it unchanged.
	 */
	public float getAverageSpeed(LocationData.SpeedUnits units) {
		float res = averageSpeed;
		switch (units) {
		case KILOMETERS_PER_HOUR:
			res *= 3.6f;
			break;
		case MILES_PER_HOUR:
			res *= 2.2369363f;
			break;
		case KNOTS:
			res *= 1.94384449;
			break;
		default:
			break;
		}

		return res;

	}

	public BreadCrumbs getBreadcrumbs() {
		return breadcrumbs;
	}

	/**
	 * Pressure altitude in metres for the altimeterSetting; NaN until the first barometer sample.
	 */
	public float getCorrectedPressureAltitude() {
		return Float.intBitsToFloat(correctedPressureBits.get());
	}

	/**
	 * Every database opened through this context lives in the files folder under externalDir, so
	 * initStorage must have set externalDir first.
	 */
	@Override
	public File getDatabasePath(String name) {
		return new File(externalDir + "/files", name);
	}

	public String getImei() {
		return getUUID();
	}

	public float getIndicatedAirspeed() {
		return Float.intBitsToFloat(indicatedAirspeedBits.get());
	}

	/**
	 * @return the last known location available to the app--either a data
	 *         cache from the last run or the most recently received location
	 */
	public LocationData getLastLocation() {
		return lastLocation;
	}

	public String getMacAddress() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null) {
				return info.getMacAddress();
			} else {
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * Standard-atmosphere pressure altitude in metres; NaN until the first barometer sample.
	 */
	public float getPressureAltitude() {
		return Float.intBitsToFloat(pressureAltitudeBits.get());
	}

	/**
	 * Keeps one random UUID in two copies, the private file and the one on external storage, and
	 * returns the private copy.
	 */
	public String getUUID() {
		String s = "";
		try {
			// Built from a fixed string and the android_id setting and passed as the key, which
			// the file helpers do not use.
			String salt = "@p4a55w0rd!!1one!" + Settings.System.getString(getContentResolver(), "android_id");
			String internal = loadRouteFromInternal(salt);
			String storage = loadRouteFromStorage(salt);

			// Neither copy exists: a new UUID is written to both places.
			if (internal == null && storage == null) {
				s = UUID.randomUUID().toString();
				saveRouteToStorage(salt, s);
				saveRouteToInternal(salt, s);
			} else {
				// With both copies present and different, the private one overwrites the external
				// one; a single copy is written to the other place.
				if (storage != null) {
					if (internal == null) {
						saveRouteToInternal(salt, storage);
					} else if (internal.compareTo(storage) != 0) {
						saveRouteToStorage(salt, internal);
					}
				} else {
					saveRouteToStorage(salt, internal);
				}
			}

			// Reread so the result is what the private file holds; null if that read fails, or an
			// empty string if an exception stops the method before this line.
			s = loadRouteFromInternal(salt);
		} catch (Exception e) {
			Log.e("SkyNav", e.toString());
		}
		return s;
	}

	/**
	 * Combines the Wi-Fi MAC address and the stored UUID and hashes them with Utility.md5.
	 */
	public String getUniqueId() {
		return Utility.md5(getMacAddress() + getUUID());
	}

	/**
	 * Narrows the stored value to a short.
	 */
	public short getVerticalSpeed() {
		return verticalSpeedValue.shortValue();
	}

	public boolean gpsProviderExists() {
		return gpsAvailable;
	}

	/**
	 * Prepares storage, cached settings, the first location, the saved route and messaging; must
	 * run before acquireBinding and before location updates.
	 */
	public void initApplication() {
		// initStorage sets externalDir and updateStoragePath reads it to set dataDir, so the order
		// matters.
		initStorage();
		updateStoragePath();

		if (!dataDir.exists()) {
			dataDir.mkdirs();
		}

		// An empty .nomedia file keeps media scanners from indexing the chart and tile data.
		File noMedia = new File(dataDir + "/" + ".nomedia");

		if (!noMedia.exists()) {
			try {
				noMedia.createNewFile();
			} catch (IOException e) {
				Log.e("SkyNav", "Error creating .nomedia file");
			}
		}

		File files = new File(dataDir + "/files");
		if (!files.exists()) {
			files.mkdirs();
		}

		// Turns off HTTP keep-alive for connections the process opens after this.
		System.setProperty("http.keepAlive", "false");

		final SharedPreferences prefs = getSharedPreferences("Authentication", Context.MODE_PRIVATE);

		uid = prefs.getString("uid", "");
		email = prefs.getString("email", "");
		password = prefs.getString("password", "");

		trackRecorder = new TrackRecorder();

		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		appPrefs.registerOnSharedPreferenceChangeListener(this);

		// Start and stop speeds default to 30 and 15; onSharedPreferenceChanged keeps the stop
		// speed below the start speed.
		trackRecorder.setStartSpeed(appPrefs.getInt("recordingStartSpeed", 30));
		trackRecorder.setStopSpeed(appPrefs.getInt("recordingStopSpeed", 15));

		AirportData.includeNonPublic = appPrefs.getBoolean("filterShowPvtAirports", true);
		AirportData.includeHeliports = appPrefs.getBoolean("filterShowHeliports", false);
		AirportData.minRunwayLength = appPrefs.getInt("filterMinLength", -1);
		AirportData.surfaceFilter = appPrefs.getInt("filterSurfaceType", 0);

		altimeterUseInches = appPrefs.getBoolean("altimeterUseInches", true);
		altimeterSetting = appPrefs.getFloat("altimeterSetting",
				SensorManager.PRESSURE_STANDARD_ATMOSPHERE);
		// Barometer altitude is used only when it is chosen and the device has a pressure sensor.
		useBarometerAltitude = appPrefs.getString("altitudeProvider", "GPS").equals("Barometer") && Utility.isBarometerAvailable(this);

		TrafficManager.getInstance().enableAudioAlerts(appPrefs.getBoolean("enableAudioAlerts", true));
		TrafficManager.getInstance().setOwnshipCallsign(appPrefs.getString("skyguard_callsign", ""));

		ObstacleWatcher.getInstance().enableAudioAlerts(appPrefs.getBoolean("enableAudioAlerts", true));

		this.efbMode = appPrefs.getBoolean("efbModeEnabled", false);

		SeamlessTileProvider.setUseOnlineCharts(appPrefs.getBoolean("onlineCharts", true));

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// A GPS fix older than one hour is replaced by a network fix if that one is at most one
		// hour old.
		if (gpsLoc == null || System.currentTimeMillis() - gpsLoc.getTime() > 60 * 60 * 1000) {
			if (networkLoc != null) {
				if (System.currentTimeMillis() - networkLoc.getTime() <= 60 * 60 * 1000) {
					gpsLoc = networkLoc;
				}
			}
		}

		// No usable fix: uses the last fix cached by onLocationChanged, or else the default set
		// through setDefaultLocation, or else fixed coordinates.
		if (gpsLoc == null) {
			final SharedPreferences gpsCachePrefs = getSharedPreferences("gps_fix", Context.MODE_PRIVATE);
			float latitude = gpsCachePrefs.getFloat("default_latitude", (float) 47.5326);
			float longitude = gpsCachePrefs.getFloat("default_longitude", (float) -122.3043);
			lastLocation = new LocationData(
					gpsCachePrefs.getFloat("last_latitude_fix", latitude),
					gpsCachePrefs.getFloat("last_longitude_fix", longitude),
					gpsCachePrefs.getLong("last_fix_time", 0));
		} else {
			lastLocation = new LocationData(gpsLoc.getLatitude(), gpsLoc.getLongitude(),
					gpsLoc.getTime());
		}

		try {
			// resolveClass rejects any class whose name fails isRouteClassName before the object
			// graph is built.
			ObjectInputStream input = new ObjectInputStream(new FileInputStream(externalDir + "/route.obj")) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isRouteClassName(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in route file");
					}
					return super.resolveClass(desc);
				}
			};
			Object rte = input.readObject();
			// Anything other than a Route leaves the empty Route from construction in place; a
			// missing or unreadable file is only logged.
			if (rte != null && rte instanceof Route) {
				activeRoute = (Route) rte;
			}
			input.close();
		} catch (Exception e) {
			Log.e("SkyNav", "Error restoring the active route: " + e.getMessage());
		}

		// Extended runways are stored as JSON and parsed with Gson into a list for the map
		// fragment; bad JSON is only printed.
		String extendedRunwaysString = PreferenceManager.getDefaultSharedPreferences(
				this).getString("extendedRunways", "");

		if (!extendedRunwaysString.equals("")) {
			try {
				Type listType = new RunwayListTypeToken(this).getType();
				MapFragment.extendedRunways = (List) new Gson().fromJson(extendedRunwaysString, listType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Registration is started only when no stored id is valid for the current version code.
		if (Utility.isGooglePlayServiceInstalled()) {
			gcmClient = GoogleCloudMessaging.getInstance(this);
			gcmRegistrationId = getGcmRegistrationId();

			if (gcmRegistrationId.isEmpty()) {
				registerGcm();
			}
		}
	}

	public boolean isEfbMode() {
		return efbMode;
	}

	/**
	 * The answer is based on the Wi-Fi SSID only and is cached for 30 seconds.
	 */
	public synchronized boolean isInternetReachable() {
		// A Wi-Fi link to a connected ADS-B receiver counts as no internet, whatever the SSID.
		if (ADSBDataManager.getInstance().isConnected() && ADSBDataManager.getInstance().isWifi()) {
			return false;
		}

		if (lastInternetCheck + (30 * 1000) < System.currentTimeMillis()) {
			WifiManager wifi = (WifiManager) Application.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();

			boolean ilevil = false;
			boolean skyguard = false;
			if (info != null
					&& info.getSSID() != null
					&& info.getSSID().toLowerCase(Locale.US).contains("ilevil")) {
				ilevil = true;
			}

			if (info != null
					&& info.getSSID() != null
					&& info.getSSID().toLowerCase(Locale.US).contains("skyguard")) {
				skyguard = true;
			}

			// Reachable unless the SSID, lowercased, contains either of the two receiver names
			// checked above.
			internetReachable = !ilevil && !skyguard;
			lastInternetCheck = System.currentTimeMillis();
		}

		return internetReachable;
	}

	/**
	 * Reloads the stored credentials into the fields and reports whether a user id is stored.
	 */
	public boolean isLoggedIn() {
		SharedPreferences prefs = getSharedPreferences("Authentication",
				Context.MODE_PRIVATE);

		uid = prefs.getString("uid", "");
		email = prefs.getString("email", "");
		password = prefs.getString("password", "");

		if (uid != "") {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reports the platform's active network connection, except that a Wi-Fi link to an ADS-B
	 * receiver counts as offline.
	 */
	public synchronized boolean isNetworkConnected() {
		if (ADSBDataManager.getInstance().isConnected() && ADSBDataManager.getInstance().isWifi()) {
			return false;
		}

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = (activeNetwork != null && activeNetwork.isConnected());

		return isConnected;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Altitude is turned into MSL height with the EGM96 model before anything else reads it.
		location.setAltitude(EGM96.getMslAltitude(location.getLatitude(), location.getLongitude(), (float) location.getAltitude()));

		try {
			gpsAvailable = true;

			// Missing bearing or speed is derived from the previous fix: speed is distance divided
			// by the seconds between the two fix times.
			if (!location.hasBearing() && lastLocation != null) {
				location.setBearing(lastLocation.location.bearingTo(location));
			}

			if (!location.hasSpeed() && lastLocation != null) {
				double elapsedTimeSec = (double) (location.getTime() - lastLocation.location.getTime()) / 1000;
				float gs = (float) (lastLocation.location.distanceTo(location) / elapsedTimeSec);
				location.setSpeed(gs);
			}

			activeRoute.processLocationUpdate(location);
		} catch (Exception e) {
			Log.e("SkyNav", "Error processing location update: " + e.toString());
		}

		// Below 2 m/s a GPS bearing is unreliable, so the compass heading replaces it.
		if (location.getSpeed() < 2.0f) {
			lastBearing = headingDegrees;
			location.setBearing(lastBearing);
		} else if (location.hasBearing()) {
			lastBearing = location.getBearing();
		}

		// Relies on lastLocation being set, which initApplication always does; the local
		// lastBearing is the previous fix's bearing and hides the field.
		long lastTimeMs = lastLocation.systemTime;
		float lastSpeed = lastLocation.location.getSpeed();
		float lastBearing = lastLocation.location.getBearing();

		// Seconds since the previous fix by the device clock, used for both rates below.
		float elapsedTime = (System.currentTimeMillis() - lastTimeMs) / (float) 1000;
		float lastYawRate = lastLocation != null ? lastLocation.yawRate : 0;
		float yawRate = 0;

		lastLocation = new LocationData(location);
		// Change in ground speed per second, e.g. 50 to 52 m/s over 1 s gives 2.
		lastLocation.lateralAccel = (location.getSpeed() - lastSpeed) / elapsedTime;
		yawRate = angleDifference(lastBearing, location.getBearing());
		yawRate /= elapsedTime;
		// The yaw rate is the bearing change per second, smoothed 80/20 with the previous value;
		// e.g. 10 to 20 degrees in 2 s gives 5, blended with 1 gives 4.2.
		lastLocation.yawRate = (.8f * yawRate) + (.2f * lastYawRate);

		// Terrain height at the fix from the tiles under dataDir, in the same units as the
		// altitude.
		float gndElev = TerrainTileServer.getElevation(
				Application.getInstance().dataDir.getPath() + "/",
				location.getLatitude(),
				location.getLongitude());

		// -32768 marks missing terrain data
		if (gndElev == -32768.0f) {
			// Clearance then carries the same marker value, so readers can tell it is unknown.
			lastLocation.altitudeAGL = -32768.0f;
			lastLocation.groundElevation = 0;
		} else {
			lastLocation.altitudeAGL = (float) (location.getAltitude() - gndElev);
			lastLocation.groundElevation = (float) gndElev;
		}

		// The fix is cached for the next start at most every 30 seconds, and never while ADS-B
		// recorded data plays back.
		if (System.currentTimeMillis() - lastLocationSaveTime > 30000 && !ADSBDataManager.getInstance().isRecordPlaying()) {
			try {
				final SharedPreferences prefs = getSharedPreferences("gps_fix", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putFloat("last_latitude_fix", (float) location.getLatitude());
				editor.putFloat("last_longitude_fix", (float) location.getLongitude());
				editor.putLong("last_fix_time", location.getTime());
				editor.commit();
				lastLocationSaveTime = System.currentTimeMillis();
			} catch (Exception e) {
				Log.e("SkyNav", "Error caching location update: " + e.toString());
			}
		}

		// E.g. an average of 0 and a fix at 40 m/s give 0.25 * 40 + 0.75 * 0 = 10.
		averageSpeed = (location.getSpeed() * smoothingFactor) + (averageSpeed * (1.0f - smoothingFactor));

		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Above 20 m/s the transponder warning fires if enabled; it resets only below 5 m/s, so
		// speeds in between change nothing.
		if (location.getSpeed() > 20 && appPrefs.getBoolean("xpdrWarning", false)) {
			ZaonManager.getInstance().transponderWarning();
		} else if (location.getSpeed() < 5) {
			ZaonManager.getInstance().resetTransponderWarning();
		}

		// Playback is not recorded as a track; the point spacing setting is parsed from a string
		// and a bad value only logs an error.
		if (appPrefs.getBoolean("recordTracks", true) && !ADSBDataManager.getInstance().isRecordPlaying()) {
			String pointResStr = appPrefs.getString("timeBetweenPoints", "0");
			try {
				trackRecorder.recordPoint(location, Long.parseLong(pointResStr));
			} catch (Exception e) {
				Log.e("SkyNav", "Error recording track: " + e.toString());
				e.printStackTrace();
			}
		}

		if (appPrefs.getBoolean("autopilotOutput", false)) {
			try {
				AutopilotManager.getInstance().updateLocationData(location);
			} catch (Exception e) {
				Log.e("SkyNav", "Error updating autopilot: " + e.toString());
			}
		}

		// Breadcrumbs are stored in Mercator x and y, not latitude and longitude.
		breadcrumbs.addCoordinate(new Coordinate(MercatorProjection.lonToX(location.getLongitude()),
				MercatorProjection.latToY(location.getLatitude())));

		// Each listener gets the completed LocationData; one failing listener does not stop the
		// others.
		for (LocationListener l : locationListeners) {
			if (l != null) {
				try {
					l.onLocationChanged(lastLocation);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Traffic and obstacle checks run after the listeners, each guarded so a failure does not
		// end the update.
		try {
			TrafficManager.getInstance().update();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			ObstacleWatcher.getInstance().update();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (ADSBDataManager.getInstance().isConnected()) {
			ADSBDataManager.getInstance().updateiLevilAutopilot(location);
		}

		// Tracking upload is last and throttled inside sendFlightTracking.
		if (appPrefs.getBoolean("flightTracking", false)) {
			sendFlightTracking(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@SuppressLint("NewApi")
	@Override
	public void onSensorChanged(SensorEvent event) {

		// Barometer data is used unless FsxConnector is connected or a connected ADS-B receiver
		// supplies pressure altitude.
		if (event.sensor.getType() == Sensor.TYPE_PRESSURE
				&& !FsxConnector.getInstance().isConnected()
				&& (!ADSBDataManager.getInstance().isConnected() || !ADSBDataManager.getInstance().setPressureAltFromADSB())) {
			float pressure = event.values[0];
			// Pressure in hPa gives two heights in metres: one for the altimeter setting and one
			// for standard pressure.
			float altitude = SensorManager.getAltitude(altimeterSetting, pressure);
			float baseAltitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressure);

			// A NaN previous value counts as 0, so the first sample gives a quarter of the
			// reading.
			setCorrectedPressureAltitude((smoothingFactor * altitude) + ((1.0f - smoothingFactor)
					* (Float.isNaN(getCorrectedPressureAltitude()) ? 0 : getCorrectedPressureAltitude())));

			float lastPressureAlt = (Float.isNaN(getPressureAltitude()) ? 0 : getPressureAltitude());
			float newPresAlt = (smoothingFactor * baseAltitude) + ((1.0f - smoothingFactor)
					* lastPressureAlt);

			setPressureAltitude(newPresAlt);

			long currentTime = System.currentTimeMillis();
			// Time between samples; on the first sample lastPressureSampleTime is 0, so the
			// interval is huge and the rate near 0.
			float elapsedTimeSec = (currentTime - lastPressureSampleTime)
					/ (float) 1000;
			lastPressureSampleTime = currentTime;

			float last = verticalSpeedValue.intValue();
			// Metres become feet and the change per second becomes per minute; e.g. a 0.5 m rise
			// in 1 s gives about 98.4 fpm.
			float newRate = ((newPresAlt * 3.28084f - lastPressureAlt
					* 3.28084f) / elapsedTimeSec) * 60;
			float someNum = .01f * newRate + (0.99f * last);

			// A rise of more than 1000 fpm over the smoothed value replaces it with the raw rate,
			// so a sudden climb is not delayed by the 1% filter.
			if ((int) someNum - last > 1000) {
				someNum = newRate;
			}

			// Truncates to tens, e.g. 98.4 becomes 9 then 90.
			short someNum2 = (short) (int) (someNum / 10);

			someNum = someNum2 * 10;

			setVerticalSpeed((short) someNum);
		}

		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE && !FsxConnector.getInstance().isConnected() && AHRSManager.getInstance().isAvailable() && !AHRSManager.getInstance().isExternal()) {
			// Axes are remapped as (-z, x, -y) before reaching the AHRS, matching the
			// accelerometer and magnetometer calls below.
			AHRSManager.getInstance().updateGyros(-event.values[2], event.values[0], -event.values[1]);
		}

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelReadings = event.values;

			// The low-passed copy is only used for the heading; the AHRS receives the raw sample.
			accelFiltered[0] = (fastFilterGain * accelReadings[0]) + ((1 - fastFilterGain) * accelFiltered[0]);
			accelFiltered[1] = (fastFilterGain * accelReadings[1]) + ((1 - fastFilterGain) * accelFiltered[1]);
			accelFiltered[2] = (fastFilterGain * accelReadings[2]) + ((1 - fastFilterGain) * accelFiltered[2]);

			boolean xPlaneActive = FsxConnector.getInstance().isConnected();
			if (!xPlaneActive && AHRSManager.getInstance().isAvailable() && !AHRSManager.getInstance().isExternal()) {
				AHRSManager.getInstance().updateAccels(-accelReadings[2], accelReadings[0], -accelReadings[1]);
			}
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticReadings = event.values;
			// 1% gain gives the magnetic vector a slow response that damps compass jitter.
			magFiltered[0] = (slowFilterGain * magneticReadings[0]) + ((1 - slowFilterGain) * magFiltered[0]);
			magFiltered[1] = (slowFilterGain * magneticReadings[1]) + ((1 - slowFilterGain) * magFiltered[1]);
			magFiltered[2] = (slowFilterGain * magneticReadings[2]) + ((1 - slowFilterGain) * magFiltered[2]);

			boolean xPlaneActive = FsxConnector.getInstance().isConnected();
			if (!xPlaneActive && AHRSManager.getInstance().isAvailable() && !AHRSManager.getInstance().isExternal()) {
				AHRSManager.getInstance().updateMag(-magneticReadings[2], magneticReadings[0], -magneticReadings[1]);
			}
		}

		if (accelReadings != null && magneticReadings != null) {
			float[] R = new float[9];
			float[] I = new float[9];
			// The rotation matrix fails, and the heading keeps its old value, when the vectors
			// give no valid orientation, such as in free fall.
			boolean success = SensorManager.getRotationMatrix(R, I, accelFiltered, magFiltered);

			if (success) {
				float[] orientation = new float[3];
				SensorManager.getOrientation(R, orientation);

				// The azimuth comes in radians from -pi to pi; e.g. -30 degrees becomes 330 below.
				headingDegrees = (float) Math.toDegrees(orientation[0]);

				/* put the angle within 360 range */
				if (headingDegrees < 0) {
					headingDegrees = 360 + headingDegrees;
				}

				// The heading is then passed through LocationData.getTrueTrack with the last fix's
				// position.
				headingDegrees = LocationData.getTrueTrack(lastLocation.latitude, lastLocation.longitude, 0, headingDegrees);
			}
		}
	}

	/**
	 * Rereads every related setting on any change, not only for the key that changed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		altimeterUseInches = preferences.getBoolean("altimeterUseInches", true);
		altimeterSetting = preferences.getFloat("altimeterSetting", SensorManager.PRESSURE_STANDARD_ATMOSPHERE);
		useBarometerAltitude = preferences.getString("altitudeProvider", "GPS").equals("Barometer") && Utility.isBarometerAvailable(this);
		boolean adsbGps = preferences.getBoolean("adsbGps", false);
		boolean audioAlerts = preferences.getBoolean("enableAudioAlerts", true);

		SeamlessTileProvider.setUseOnlineCharts(preferences.getBoolean("onlineCharts", true));

		SharedPreferences.Editor editor = preferences.edit();

		int recSpdMax = preferences.getInt("recordingStartSpeed", 30);
		int recSpdMin = preferences.getInt("recordingStopSpeed", 15);

		// Keeps start above stop by moving the other value 5 away from the one just edited; e.g.
		// stop set to 35 with start 30 moves start to 40.
		if (recSpdMin >= recSpdMax) {
			if (key.equals("recordingStartSpeed")) {
				recSpdMin = recSpdMax - 5;
				editor.putInt("recordingStopSpeed", recSpdMin);
			} else if (key.equals("recordingStopSpeed")) {
				recSpdMax = recSpdMin + 5;
				editor.putInt("recordingStartSpeed", recSpdMax);
			}
		}

		// This write triggers this listener again; the pair is then ordered, so nothing more is
		// changed.
		editor.commit();

		trackRecorder.setStartSpeed(recSpdMax);
		trackRecorder.setStopSpeed(recSpdMin);

		ADSBDataManager.getInstance().setUseGps(adsbGps);
		// Any settings change turns off ADS-B recording.
		ADSBDataManager.getInstance().setRecord(false);

		TrafficManager.getInstance().enableAudioAlerts(audioAlerts);
		TrafficManager.getInstance().setOwnshipCallsign(preferences.getString("skyguard_callsign", ""));

		ObstacleWatcher.getInstance().enableAudioAlerts(audioAlerts);

		// A new chart location takes effect at once by recomputing dataDir.
		updateStoragePath();

		efbMode = preferences.getBoolean("efbModeEnabled", false);

		// Entering EFB mode stops platform location updates; startAndroidLocationUpdates refuses
		// while it stays on.
		if (efbMode) {
			stopAndroidLocationUpdates();
		}

		// The Bluetooth GPS is shut down and started again only for its own key, and only if it is
		// enabled.
		if (key.equals("useBluetoothGps")) {
			if (BluetoothGpsManager.getInstance().isConnected()) {
				BluetoothGpsManager.getInstance().shutdown(true);
			}
			if (preferences.getBoolean("useBluetoothGps", false)) {
				BluetoothGpsManager.getInstance().init(this);
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Drops location and sensor registrations; a location failure is logged so the sensors are
	 * still released.
	 */
	@Override
	public void onTerminate() {
		try {
			locationManager.removeUpdates(this);
		} catch (Exception e) {
			Log.e("SkyNav", "Error removing location updates: " + e.toString());
		}

		SensorManager sensors = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		sensors.unregisterListener(this);

		super.onTerminate();
	}

	/**
	 * Runs the releaser after 5 seconds, so a screen that binds again soon does not have to
	 * restart everything.
	 */
	public void releaseBinding() {
		releaseHandler.postDelayed(releaseRunnable, 5 * 1000);
	}

	public void removeLocationListener(LocationListener l) {
		locationListeners.remove(l);
	}

	/**
	 * Saves the uid, email and an md5 hash of the password, and keeps the same hashed value in the
	 * field.
	 */
	public void saveLoginData(String uid, String email, String pass) {
		final SharedPreferences prefs = getSharedPreferences("Authentication", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("email", email);

		editor.putString("password", Utility.md5(pass));
		editor.putString("uid", uid);

		this.uid = uid;
		this.email = email;
		this.password = Utility.md5(pass);

		editor.commit();
	}

	/**
	 * Sets the course for the HSI, then serializes the route to route.obj, which initApplication
	 * reads back at the next start.
	 */
	public void setActiveRoute(Route r) {
		activeRoute = r;
		r.updateHsiCourse();

		try {
			ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(getInstance().externalDir + "/route.obj"));
			output.writeObject(r);
			output.close();
		} catch (Exception e) {
			Log.e("SkyNav", "Error serializing the active route: " + e.getMessage());
		}
	}

	public void setCorrectedPressureAltitude(float f) {
		correctedPressureBits.set(Float.floatToIntBits(f));
	}

	/**
	 * Stores the fallback position that initApplication uses when no fix is known, and moves
	 * lastLocation there at once.
	 */
	public void setDefaultLocation(double latitude, double longitude) {
		final SharedPreferences prefs = getSharedPreferences("gps_fix", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("default_latitude", (float) latitude);
		editor.putFloat("default_longitude", (float) longitude);
		editor.commit();

		lastLocation = new LocationData(latitude, longitude, System.currentTimeMillis());
	}

	public void setIndicatedAirspeed(float f) {
		indicatedAirspeedBits.set(Float.floatToIntBits(f));
	}

	/**
	 * Sets only the default coordinate fields; lastLocation is left as it is.
	 */
	public void setLastLocation(double lat, double lng) {
		defaultLatitude = lat;
		defaultLongitude = lng;
	}

	public void setMapView(MapView2 mv) {
		mapView = mv;
	}

	public void setPressureAltitude(float f) {
		pressureAltitudeBits.set(Float.floatToIntBits(f));
	}

	public void setVerticalSpeed(short f) {
		verticalSpeedValue.set(f);
	}

	/**
	 * Posted to the handler so the request runs on its thread; ignored in EFB mode.
	 */
	public void startAndroidLocationUpdates() {
		if (efbMode) {
			return;
		}

		handler.post(new GpsRequestTask(this));
	}

	/**
	 * Removal is posted the same way, so it runs after any request already queued.
	 */
	public void stopAndroidLocationUpdates() {
		handler.post(new LocationUpdateRemover(this));
	}

	/**
	 * With a stored uid, asks the server to authenticate and returns false only when it returns
	 * another uid; a failed request still returns true.
	 */
	public boolean verifyLoginCredentials() {
		final SharedPreferences prefs = getSharedPreferences("Authentication", Context.MODE_PRIVATE);

		uid = prefs.getString("uid", "");
		email = prefs.getString("email", "");
		password = prefs.getString("password", "");

		/* If the user is already logged in */
		if (uid != "") {
			UserComponent uc = new UserComponent();

			String uidServer = "";
			try {
				uidServer = uc.authenticate2(email, password);

				if (uidServer.compareTo(uid) != 0) {
					return false;
				}
			} catch (Exception e) {
				// Network or server errors are printed only, so offline use keeps the local login.
				e.printStackTrace();
			}
		}

		if (uid != "") {
			return true;
		}

		return false;
	}

	/**
	 * Resolves a host name when run, typically on another thread, and hands the result over
	 * through synchronized accessors.
	 */
	public class DNSResolver implements Runnable {

		private String host;
		private InetAddress[] addresses;

		public DNSResolver(String host) {
			this.host = host;
		}

		/**
		 * Null until run has resolved the host, and stays null if the lookup fails.
		 */
		public synchronized InetAddress[] get() {
			return addresses;
		}

		@Override
		public void run() {
			try {
				set(InetAddress.getAllByName(host));
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}

		public synchronized void set(InetAddress[] addresses) {
			this.addresses = addresses;
		}

	}

	/**
	 * Sets externalDir to the app's external files folder and copies the bundled data files there
	 * when they are missing.
	 */
	private void initStorage() {
		externalDir = sInstance.getExternalFilesDir(null).getAbsoluteFile();

		// Before Android R, an older app folder is moved into externalDir; the delete succeeds
		// only when externalDir is empty, so the rename can take its place.
		if (!Utility.isAndroidR()) {
			if (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.velterio.skynav2/files/")
					.exists()) {
				externalDir.delete();
				new File(Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/Android/data/com.velterio.skynav2/files/")
						.renameTo(externalDir);
			}
		}

		if (!externalDir.exists()) {
			externalDir.mkdirs();
		}

		File noMedia = new File(externalDir + "/" + ".nomedia");

		if (!noMedia.exists()) {
			try {
				noMedia.createNewFile();
			} catch (IOException e) {
				Log.e("SkyNav", "Error creating .nomedia file");
			}
		}

		if (!Utility.isAndroidR()) {
			new File(Environment.getExternalStorageDirectory() + "/Naviator/Charts/").mkdirs();
		}

		// Each asset is copied only when absent, so user data in the databases is not overwritten.
		if (!new File(getInstance().externalDir + "/EGM96.dat").exists()) {
			Utility.copyAsset("EGM96.dat");
		}

		if (!new File(getInstance().externalDir + "/downloadables.db").exists()) {
			Utility.copyAsset("downloadables.db");
		}

		if (!new File(getInstance().externalDir + "/flightplans.db").exists()) {
			Utility.copyAsset("flightplans.db");
		}

		if (!new File(getInstance().externalDir + "/userwp.db").exists()) {
			Utility.copyAsset("userwp.db");
		}

		if (!new File(getInstance().externalDir + "/userdata.db").exists()) {
			Utility.copyAsset("userdata.db");
		}

		// The weather database is copied again whenever a network is connected, and also when it
		// is missing.
		File wxDb = new File(getInstance().externalDir + "/wx.db");
		if (getInstance().isNetworkConnected() || !wxDb.exists()) {
			Utility.copyAsset("wx.db");
		}
	}

	/**
	 * Sets dataDir: on Android R and later it stays externalDir unless a chart location or custom
	 * path is stored; before R a stored or default path is used.
	 */
	private void updateStoragePath() {
		String path = externalDir.getAbsolutePath();

		SharedPreferences chosen = PreferenceManager.getDefaultSharedPreferences(this);

		// On R and later the app's own folder stays unless one is chosen on the storage screen
		if (!Utility.isAndroidR() || chosen.contains("selectedChartLocation")
				|| !chosen.getString("customStorageLocation", "").equals("")) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
					this);

			path = prefs.getString("selectedChartLocation",
					Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Android/data/com.velterio.skynav/files/");

			String customStorageLocation = PreferenceManager.getDefaultSharedPreferences(
					this).getString("customStorageLocation", "");

			// A custom path is used as given; otherwise the app's files subpath is added unless
			// the path already ends in /files, e.g. /storage/card becomes
			// /storage/card/Android/data/com.velterio.skynav/files/.
			if (!customStorageLocation.equals("")) {
				path = customStorageLocation;
			} else if (!path.endsWith("/files") && !path.endsWith("/files/")) {
				if (path.endsWith("/")) {
					path += "Android/data/com.velterio.skynav/files/";
				} else {
					path += "/Android/data/com.velterio.skynav/files/";
				}
			}
		}

		dataDir = new File(path);
	}

	/**
	 * Registers in the background; storeGcmRegistration keeps the resulting id with the version
	 * code.
	 */
	private void registerGcm() {
		new GcmRegistrationTask(this).execute(new Void[] { null, null, null });
	}

	/**
	 * Class filter for reading route.obj: allows only classes under java. or com.velterio.skynav.,
	 * and arrays of them or of primitives.
	 */
	private static boolean isRouteClassName(String name) {
		int dims = 0;
		// Counts the leading brackets that mark array dimensions in a serialized class name.
		while (dims < name.length() && name.charAt(dims) == '[') {
			dims++;
		}
		String element = name.substring(dims);
		if (dims > 0) {
			if (element.length() == 1) {
				return true;
			}
			// Object arrays carry the class as L...; so it is unwrapped, e.g.
			// [[Lcom.velterio.skynav.entities.Coordinate; becomes
			// com.velterio.skynav.entities.Coordinate.
			if (element.startsWith("L") && element.endsWith(";")) {
				element = element.substring(1, element.length() - 1);
			}
		}
		// Plain class names reach this test unchanged.
		return element.startsWith("java.") || element.startsWith("com.velterio.skynav.");
	}

}
