package com.velterio.skynav;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Environment;
import android.speech.tts.TextToSpeech;

import com.velterio.skynav.data.NavigationSample;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import standin.AccountService;
import standin.StandIns;

/**
 * The host's part of a run: what Android and the servers would provide, and nothing of the app's.
 */
public final class TestHost {

	private TestHost() {
	}

	/**
	 * Mounted storage, the permissions LauncherActivity asks for granted, the store's billing
	 * service (its stand-in) bound on request, the stand-in servers up.
	 */
	public static void prepare() throws IOException {
		StandIns.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowApplication host = Shadows.shadowOf(Application.getInstance());
		host.grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION");
		host.setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), new Binder());
	}

	/**
	 * The app as it is after a user signed in with the stand-in's account and accepted the licence,
	 * with the sample navigation database installed as a finished download installs it. A paid
	 * account is the test's own setting on the stand-in.
	 */
	public static Application signedIn(boolean paid) throws Exception {
		prepare();
		AccountService.setPaid(AccountService.EMAIL, paid);
		Application app = NavigationSample.install();
		UserComponent user = new UserComponent();
		app.saveLoginData(user.authenticate(AccountService.EMAIL, AccountService.PASSWORD), AccountService.EMAIL,
				AccountService.PASSWORD);
		user.isUnlocked(true);
		user.getSubscriptionExpiryDate(true);
		EulaUtils.acceptEula(app.getSharedPreferences("eula", Activity.MODE_PRIVATE));
		return app;
	}

	/**
	 * Lets the main looper and the app's worker threads run for about the given time.
	 */
	public static void settle(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Starts the activity the given one asked Android to start, as Android would.
	 */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from) throws Exception {
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(c, next).setup().get();
	}

	/**
	 * The device joins the Wi-Fi network of the given name.
	 */
	public static void joinWifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		Shadows.shadowOf(info).setSSID(ssid);
		WifiManager wifi = (WifiManager) Application.getInstance().getSystemService(Context.WIFI_SERVICE);
		Shadows.shadowOf(wifi).setConnectionInfo(info);
	}

	/**
	 * The device's Bluetooth is switched on.
	 */
	public static void bluetoothOn() {
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/**
	 * Robolectric keeps static fields from one test to the next in the same JVM, where a new process
	 * would start without them: this replaces the singleton of each given class (its static field
	 * "instance") with a new one, made as the class makes it.
	 */
	public static void freshSingletons(Class<?>... classes) throws Exception {
		for (Class<?> c : classes) {
			Constructor<?> make = c.getDeclaredConstructor();
			make.setAccessible(true);
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, make.newInstance());
		}
	}

	/**
	 * The text-to-speech engine the app bound last reports that it is ready, as the platform's
	 * engine does once it has started.
	 */
	public static void speechEngineReady() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	/**
	 * The user allows the app to draw over other apps.
	 */
	public static void allowOverlays() {
		ShadowSettings.setCanDrawOverlays(true);
	}

	/**
	 * The device's GPS reports a fix: altitude above the ellipsoid in metres, speed in metres per
	 * second, true course in degrees.
	 */
	public static void gpsFix(double latitude, double longitude, double altitude, float speed, float bearing) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAltitude(altitude);
		fix.setSpeed(speed);
		fix.setBearing(bearing);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) Application.getInstance().getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(locations).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The device has sensors of the given types (Sensor.TYPE_...).
	 */
	public static void addSensors(int... types) {
		SensorManager sensors = (SensorManager) Application.getInstance().getSystemService(Context.SENSOR_SERVICE);
		for (int type : types) {
			Shadows.shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		}
	}

	/**
	 * Creates and starts the service of the given class that the app asked Android to start, as
	 * Android would; null when it asked for none.
	 */
	public static <S extends Service> S startedService(Class<S> type) {
		Intent next;
		while ((next = Shadows.shadowOf(Application.getInstance()).getNextStartedService()) != null) {
			if (next.getComponent().getClassName().equals(type.getName())) {
				return Robolectric.buildService(type, next).create().startCommand(0, 1).get();
			}
		}
		return null;
	}
}
