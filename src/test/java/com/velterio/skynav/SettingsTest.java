/*
 * Exercises the main settings screen row by row: the version entry, the simulator link receiving a
 * real UDP packet, flight tracking without Play services, and that every sub-screen row launches
 * its activity. Further tests check the altimeter entry with and without a pressure sensor, that
 * the screen closes for a user who is not signed in, and that clearing the map cache deletes the
 * cache files. Each test signs in through TestHost first and settles after actions whose work runs
 * on other threads.
 */
package com.velterio.skynav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.velterio.skynav.ahrs.AhrsPreferencesActivity;
import com.velterio.skynav.ui.map.MapPreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The settings screen that the map's drawer opens, and the entries on it.
 */
@RunWith(AppTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsItemsWork() throws Exception {
		TestHost.signedIn(true);
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

		// Version opens the store page
		Preference version = settings.findPreference("version");
		assertTrue(version.getTitle().toString().contains("Version"));
		TestHost.click(settings, "version");
		Intent store = Shadows.shadowOf(settings).getNextStartedActivity();
		// The version row starts an intent for the app's store page, identified by its package
		// name.
		assertEquals("market://details?id=com.velterio.skynav", store.getDataString());

		// The simulator link listens while on: a position it sends becomes the app's location
		Preference fsx = settings.findPreference("fsxConnector");
		// The first click turns the link on; the settle after it gives the listener thread time to
		// open its socket before the packet is sent.
		TestHost.click(settings, "fsxConnector");
		assertEquals("Tap to disconnect from FSX", fsx.getSummary().toString());
		TestHost.settle(300);
		// The packet is exactly 40 bytes in little-endian order: three ints (12 bytes), two
		// doubles (16) and three floats (12); the two doubles are the latitude and longitude
		// asserted below.
		ByteBuffer packet = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
		packet.putInt(1).putInt(1).putInt(0).putDouble(47.45).putDouble(-122.31).putFloat(1000f).putFloat(90f).putFloat(50f);
		DatagramSocket socket = new DatagramSocket();
		// Sent over loopback, so the packet reaches the app's listener inside the same JVM.
		socket.send(new DatagramPacket(packet.array(), 40, InetAddress.getLoopbackAddress(), 25611));
		socket.close();
		TestHost.settle(500);
		assertEquals(47.45, Application.getInstance().getLastLocation().latitude, 1e-6);
		assertEquals(-122.31, Application.getInstance().getLastLocation().longitude, 1e-6);
		TestHost.click(settings, "fsxConnector");
		// The second click turns the link off again and the summary goes back to its connect text.
		assertFalse(FsxConnector.getInstance().isConnected());
		assertTrue(fsx.getSummary().toString().startsWith("Tap to connect to FSX"));

		// Flight tracking needs Google Play services, which this device doesn't have
		TestHost.click(settings, "flightTracking");
		// The Robolectric device has no Play services, so the checkbox stays unticked and no true
		// value is stored; getBoolean then returns its default of false.
		assertEquals("Flight tracking requires Google Play services", ShadowToast.getTextOfLatestToast());
		assertFalse(((CheckBoxPreference) settings.findPreference("flightTracking")).isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("flightTracking", false));

		// The sub-screens; one not declared in the manifest would not start
		Shadows.shadowOf(Application.getInstance()).checkActivities(true);
		String[][] screens = {
				{ "ADS-B", AdsbPreferencesActivity.class.getName() },
				{ "Audio Alerts", AudioAlertsPreferencesActivity.class.getName() },
				{ "Autopilot", AutopilotPreferencesActivity.class.getName() },
				{ "AHRS", AhrsPreferencesActivity.class.getName() },
				{ "Bluetooth GPS Device", com.velterio.skynav.bluetoothgps.SettingsActivity.class.getName() },
				{ "Track Recording", RecordingPreferencesActivity.class.getName() },
				{ "Weather", WxPreferencesActivity.class.getName() },
				{ "Zaon Traffic", ZaonPreferencesActivity.class.getName() },
				{ "Storage Location", SelectStorageDriveActivity.class.getName() },
				{ "Launcher Shortcuts", LauncherShortcutsActivity.class.getName() },
				{ "Account and Reset", OtherPreferencesActivity.class.getName() },
				{ "Help", HelpMenuActivity.class.getName() } };
		// Rows are found by title; nextStarted removes each intent as it reads it, so every row is
		// checked against its own launch only.
		for (String[] screen : screens) {
			TestHost.click(settings, screen[0]);
			assertEquals(screen[1], TestHost.nextStarted(settings));
		}
	}

	@Test
	public void altimeterIsSetWhereThereIsABarometer() throws Exception {
		TestHost.signedIn(true);
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Preference qnh = settings.findPreference("prefQNH");
		// Without a pressure sensor the altimeter row is disabled and its summary explains why.
		assertFalse(qnh.isEnabled());
		assertEquals("Pressure altitude not available", qnh.getSummary().toString());

		SensorManager sensors = (SensorManager) Application.getInstance().getSystemService(Context.SENSOR_SERVICE);
		Shadows.shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
		// A new screen is built after the sensor is added, since the first one was set up while
		// the device had none.
		settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		TestHost.click(settings, "prefQNH");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.txtQNH)).setText("30.12");
		dialog.findViewById(R.id.btnCalibrate).performClick();
		assertFalse(dialog.isShowing());
		// 30.12 inches of mercury times 33.863888 hectopascals per inch is about 1019.98; the
		// value must be both in memory and in the stored preferences.
		assertEquals(30.12f * 33.863888f, Application.getInstance().altimeterSetting, 0.01f);
		assertEquals(30.12f * 33.863888f, PreferenceManager.getDefaultSharedPreferences(settings).getFloat("altimeterSetting", 0), 0.01f);
	}

	@Test
	public void settingsAreForSignedInUsersOnly() throws Exception {
		TestHost.prepare();
		Application.getInstance().initApplication();
		// Only prepare and initApplication run here, with no sign-in, so the settings screen
		// finishes itself as soon as it is set up.
		assertTrue(Robolectric.buildActivity(PreferencesActivity.class).setup().get().isFinishing());
	}

	@Test
	public void mapCacheIsCleared() throws Exception {
		TestHost.signedIn(true);
		File dataDir = Application.getInstance().dataDir;
		// One file each in the tile cache, the second cache folder and the terrain cache; all
		// three must be deleted.
		File[] cached = { new File(dataDir, ".cache/7/20/44.tile"), new File(dataDir, ".cache2/base.db"),
				new File(dataDir, ".terraincache/1.iter") };
		for (File f : cached) {
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		MapPreferencesActivity settings = Robolectric.buildActivity(MapPreferencesActivity.class).setup().get();
		TestHost.click(settings, "clearCache");
		// Clearing runs in the background, so the files are checked only after settling.
		TestHost.settle(500);
		for (File f : cached) {
			assertFalse(f.exists());
		}
		// Any dialog shown while clearing must be closed once the work is done.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
