/*
 * Test-side helpers that set up what the device and servers would provide and drive the app as a
 * user or the system would. A typical test calls signedIn or newInstall, which run newProcess,
 * then prepare, then fake a sign-in, then builds screens and alternates actions with settle or
 * elapse so the main looper and the app's worker threads make progress. Shared state lives in
 * static fields: the screens opened with open() and released by leave(), and the app singletons
 * reset by newProcess and freshSingletons. All helpers act through Robolectric shadows of the
 * Application and system services, so they run inside the Robolectric sandbox.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.speech.tts.TextToSpeech;

import com.velterio.skynav.data.NavigationSample;
import com.velterio.skynav.tfr.TfrUpdateManager;
import com.velterio.skynav.wx.WxUpdateManager;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.AccountService;
import standin.StandIns;

/**
 * The host's part of a run: what Android and the servers would provide, and nothing of the app's.
 */
public final class TestHost {

	/**
	 * Only static helpers; no instances.
	 */
	private TestHost() {
	}

	/**
	 * Mounted storage, the permissions LauncherActivity asks for granted, the store's billing
	 * service (its stand-in) bound on request, the stand-in servers up, the account unpaid.
	 */
	public static void prepare() throws IOException {
		StandIns.start();
		AccountService.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowApplication host = Shadows.shadowOf(Application.getInstance());
		host.grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION");
		// Binding with this intent returns a bare Binder under the store's component, so the app's
		// bind call to the billing service succeeds.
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
		// newProcess must run before anything opens a database, so the singletons dropped there
		// reopen on this test's folders; the paid flag is set before signIn fetches the licence
		// answers.
		newProcess();
		prepare();
		AccountService.setPaid(AccountService.EMAIL, paid);
		// The sample installer's result is the Application, which signIn then completes.
		return signIn(NavigationSample.install());
	}

	/**
	 * The app as it is on a new install after the user signed in with the stand-in's account and
	 * accepted the licence: no navigation database yet.
	 */
	public static Application newInstall(boolean paid) throws Exception {
		newProcess();
		prepare();
		AccountService.setPaid(AccountService.EMAIL, paid);
		Application app = Application.getInstance();
		// With no download to install, initApplication is called here instead.
		app.initApplication();
		return signIn(app);
	}

	/**
	 * What a sign-in leaves behind (the login, the licence answers, the accepted licence), without
	 * starting the app's storage.
	 */
	static Application signIn(Application app) throws Exception {
		UserComponent user = new UserComponent();
		app.saveLoginData(user.authenticate(AccountService.EMAIL, AccountService.PASSWORD), AccountService.EMAIL,
				AccountService.PASSWORD);
		// These two queries run here so their answers, given the paid flag set earlier, are in
		// place before the test starts a screen.
		user.isUnlocked(true);
		user.getSubscriptionExpiryDate(true);
		EulaUtils.acceptEula(app.getSharedPreferences("eula", Activity.MODE_PRIVATE));
		return app;
	}

	/**
	 * Lets the main looper and the app's worker threads run for about the given time.
	 */
	public static void settle(long millis) throws InterruptedException {
		// settle(1000) runs 20 rounds of idling the main looper and sleeping 50 ms, then idles
		// once more so work posted during the last sleep runs; settle(0) only idles once. The
		// looper's clock is not moved, so work posted with a delay does not run.
		for (long t = 0; t < millis; t += 50) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Like settle, but the main looper's clock moves on with the time, so what the app posted with
	 * a delay runs when it is due.
	 */
	public static void elapse(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			// Each round moves the looper clock by 50 ms, so elapse(1000) lets work posted up to a
			// second ahead run when due.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Settles until the condition holds, for at most about the given time; the condition's last
	 * answer.
	 */
	public static boolean settleUntil(Callable<Boolean> condition, long maxMillis) throws Exception {
		// The condition is checked every 250 ms and once more at the end; a limit of 600 gives
		// three rounds, about 750 ms, while a limit of 0 checks only once without settling.
		for (long t = 0; t < maxMillis && !condition.call(); t += 250) {
			settle(250);
		}
		return condition.call();
	}

	/** Screens started by open(), destroyed again by leave(). */
	private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	/** Starts the screen as Android starts it for the intent (null: a plain start). */
	public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		// setup takes the screen through create, start and resume to visible, as a real launch
		// does.
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		started.add(c);
		return c;
	}

	/**
	 * The user leaves the screens started by open(): each is destroyed, and the app lets its
	 * managers (receivers, updaters) go as it does once its last screen is gone.
	 */
	public static void leave() {
		// Newest first, the reverse of starting; screens that already finished themselves are
		// skipped, since closing them would run their destruction a second time.
		for (int i = started.size() - 1; i >= 0; i--) {
			if (!started.get(i).get().isDestroyed()) {
				started.get(i).close();
			}
		}
		started.clear();
		// Moving the clock six seconds ahead lets delayed release work posted by the destroyed
		// screens run.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
	}

	/**
	 * Starts the activity the given one asked Android to start, as Android would.
	 */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from) throws Exception {
		// Reading the intent removes it from the shadow, so each call follows the next request in
		// turn; with none pending the result is null.
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		// Only explicit intents are followed: the class to build comes from the intent's component
		// name.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(c, next).setup().get();
	}

	/**
	 * Long-presses the view and picks the item of the context menu that shows with the given title.
	 */
	public static void pickContextItem(View view, String title) {
		// Pending main-looper work runs first, so the view is ready before it is long-pressed.
		ShadowLooper.idleMainLooper();
		view.performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Items are matched by their text; the first match is clicked and the search stops.
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("No context menu item " + title);
	}

	/**
	 * The texts of the view and the text views in it, in layout order, each followed by a newline.
	 */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		// TextView subclasses such as buttons and edit fields count as text; a view that is
		// neither a TextView nor a ViewGroup adds nothing.
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/**
	 * The class name of the next activity the given one asked Android to start, or null.
	 */
	public static String nextStarted(Activity from) {
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		// An implicit intent has no component and so also yields null; the intent is consumed
		// either way.
		return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
	}

	/**
	 * A new process of the app, as on every real start: the singletons that hold the databases of
	 * the previous test's install (Robolectric keeps one sandbox, and so the app's statics, for
	 * every test, but gives each test new folders) are dropped and open again on first use.
	 */
	public static void newProcess() throws Exception {
		// The weather and TFR updaters of the previous process end with it: asked to stop and
		// waited for, so that none writes into this one's databases.
		WxUpdateManager.getInstance().destroy();
		TfrUpdateManager.getInstance().destroy();
		// Updater threads are found by name and joined for at most 10 seconds each, so one that
		// does not end cannot hold up the run for ever.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("Wx Updater") || t.getName().equals("TFR Updater")) {
				t.join(10000);
			}
		}
		// Each listed class must have a static field named instance; setting it to null makes the
		// next use open it again on the current test's folders.
		for (String name : new String[] { "com.velterio.skynav.data.DownloadableData", "com.velterio.skynav.data.DTPPData",
				"com.velterio.skynav.data.DCSData", "com.velterio.skynav.data.WxData" }) {
			Field f = Class.forName(name).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/**
	 * Starts the service of the given class that the app last asked Android to start (by class or
	 * by action), as Android would: created and handed the intent. Null if it wasn't asked for.
	 */
	public static <T extends Service> ServiceController<T> startService(Class<T> service) throws Exception {
		// Every pending start request is drained; if several match, the last one is used and the
		// rest are discarded.
		Intent wanted = null;
		Intent intent;
		while ((intent = Shadows.shadowOf(Application.getInstance()).getNextStartedService()) != null) {
			String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
			if (name == null) {
				// Requests made by action have no component, so the package manager resolves which
				// service would receive them.
				ResolveInfo info = Application.getInstance().getPackageManager().resolveService(intent, 0);
				name = info == null ? null : info.serviceInfo.name;
			}
			if (service.getName().equals(name)) {
				wanted = intent;
			}
		}
		// The service is created and then handed the intent with flags 0 and start id 1.
		return wanted == null ? null : Robolectric.buildService(service, wanted).create().startCommand(0, 1);
	}

	/**
	 * Runs the main looper and the app's threads until the service stops itself, then destroys it
	 * as Android would; gives up after about maxMillis. Returns whether it stopped.
	 */
	public static boolean untilStopped(ServiceController<? extends Service> service, long maxMillis) throws Exception {
		// The service's stop is checked every 100 ms; destroying it afterwards mirrors what the
		// system does once a service stops itself.
		for (long t = 0; t < maxMillis; t += 100) {
			settle(100);
			if (Shadows.shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				return true;
			}
		}
		return false;
	}

	/**
	 * The device's storage: the app's data folder has the given free space.
	 */
	public static void freeSpace(long bytes) {
		// Free space is given in 4096-byte blocks and rounded down, so 10,485,760 bytes becomes
		// 2560 blocks and anything under 4096 bytes becomes none; the total is fixed at a million
		// blocks.
		ShadowStatFs.registerStats(Application.getInstance().dataDir, 1000000, (int) (bytes / 4096), (int) (bytes / 4096));
	}

	/**
	 * Taps the row of a settings screen whose key or title is the given text, as a user would.
	 */
	public static void click(PreferenceActivity activity, String keyOrTitle) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		// The first row whose key or title equals the text is clicked; rows that are not
		// preferences, such as headers, are never matched.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && (keyOrTitle.equals(((Preference) item).getKey())
					|| keyOrTitle.equals(String.valueOf(((Preference) item).getTitle())))) {
				// The row view is built from the adapter, as the list would have it on screen, and
				// handed to the click.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("No row " + keyOrTitle + " on " + activity.getClass().getSimpleName());
	}

	/**
	 * The device joins the Wi-Fi network of the given name.
	 */
	public static void joinWifi(String ssid) {
		// A new WifiInfo with only the SSID set becomes the Wi-Fi manager's current connection.
		WifiInfo info = ShadowWifiInfo.newInstance();
		Shadows.shadowOf(info).setSSID(ssid);
		WifiManager wifi = (WifiManager) Application.getInstance().getSystemService(Context.WIFI_SERVICE);
		Shadows.shadowOf(wifi).setConnectionInfo(info);
	}

	/**
	 * The device's Bluetooth is switched on.
	 */
	public static void bluetoothOn() {
		// Only the default adapter's enabled flag is changed.
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/**
	 * Robolectric keeps static fields from one test to the next in the same JVM, where a new process
	 * would start without them: this replaces the singleton of each given class (its static field
	 * "instance") with a new one, made as the class makes it.
	 */
	public static void freshSingletons(Class<?>... classes) throws Exception {
		for (Class<?> c : classes) {
			// Each class needs a no-argument constructor, which may be private; the previous
			// instance is simply replaced in the field.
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
		// Robolectric's last created engine is taken, so this has to run after the app has made
		// the engine it waits on.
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
		// The fix also gets a 5-metre accuracy and the current time, which a listener may check
		// when judging its freshness.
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
		// The main looper is idled so listeners that receive the fix through it have handled it
		// before the method returns.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The device has sensors of the given types (Sensor.TYPE_...).
	 */
	public static void addSensors(int... types) {
		SensorManager sensors = (SensorManager) Application.getInstance().getSystemService(Context.SENSOR_SERVICE);
		for (int type : types) {
			// Each type gets a new sensor from ShadowSensor; sensors added earlier stay.
			Shadows.shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		}
	}
}
