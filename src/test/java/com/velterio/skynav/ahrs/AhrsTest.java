/*
 * Tests attitude from two sources: the device's own gyroscope and accelerometer, switched on
 * through the AHRS settings screen, and attitude frames from a receiver on Wi-Fi. rollRight30
 * pushes timed sensor events through the shadow SensorManager, and shownRoll reads the roll back
 * from the summary of the "ahrs" preference. The first test also checks the level calibration,
 * which stores the roll as an offset, and the reset action. The second test reads roll, pitch, yaw
 * and G from AHRSManager after one frame.
 */
package com.velterio.skynav.ahrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.adsb.ADSBDataManager;
import com.velterio.skynav.ui.map.MapActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Gdl90Receiver;

/**
 * Attitude from the device's own sensors, set up on the AHRS settings screen, and from a receiver
 * with an AHRS.
 */
@RunWith(AppTestRunner.class)
public class AhrsTest {

	/**
	 * Matches the signed decimal that comes just before the degree sign in the summary text.
	 */
	private static final Pattern ROLL = Pattern.compile("Roll: (-?[0-9.]+)°");

	private ActivityController<MapActivity> map;

	@After
	public void leaveTheMap() {
		TestHost.leave();
	}

	private static float shownRoll(PreferenceActivity screen) {
		// Lets the screen refresh its summary before the text is read.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		Matcher roll = ROLL.matcher(screen.findPreference("ahrs").getSummary());
		// Fails the test here when no roll is shown, rather than in the parse below.
		assertTrue(roll.find());
		return Float.parseFloat(roll.group(1));
	}

	/**
	 * The device, upright in its mount facing the pilot, rolls right at 30° a second for a second
	 * and is then held: the gyroscope turns about the device's z axis, gravity moves from its y axis
	 * towards its -x axis.
	 */
	private static void rollRight30() throws InterruptedException {
		SensorManager sensors = (SensorManager) Application.getInstance().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = Shadows.shadowOf(sensors);
		Sensor gyro = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		Sensor accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		double rate = Math.toRadians(30);
		// Events are timed by the wall clock, so the filter sees sample times that really pass.
		long start = System.nanoTime();
		double t = 0;
		// Runs for 1.5 s: one second of rolling, then half a second held still, so the filter can
		// settle on 30°.
		while (t < 1.5) {
			t = (System.nanoTime() - start) / 1e9;
			double turning = t < 1 ? rate : 0;
			// The angle grows with time and stops at 30° after one second.
			double roll = Math.min(t, 1) * rate;
			// Gravity is split between x and y for the current roll; at 30° that is -4.905 on x
			// and 8.496 on y.
			shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
					.setValues(new float[] { (float) (-9.81 * Math.sin(roll)), (float) (9.81 * Math.cos(roll)), 0 }).build());
			// The turn is negative about z for a right roll, and drops to 0 once the roll is held.
			shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
					.setValues(new float[] { 0, 0, (float) -turning }).build());
			// Sends an event pair about every 5 ms, close to 200 samples a second.
			Thread.sleep(5);
		}
	}

	@Test
	public void theInternalAhrsIsSwitchedOnAndCalibratedInItsSettings() throws Exception {
		// The sensors are added before AHRSManager is reset and the app is signed in.
		TestHost.addSensors(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
		TestHost.freshSingletons(AHRSManager.class);
		TestHost.signedIn(true);
		map = TestHost.open(MapActivity.class, null);
		PreferenceActivity settings = Robolectric.buildActivity(AhrsPreferencesActivity.class).setup().get();
		CheckBoxPreference internal = (CheckBoxPreference) settings.findPreference("enableInternalAhrs");
		internal.performClick(settings.getPreferenceScreen());
		// Ticking the box first shows a disclaimer; the option is only switched on after it is
		// accepted.
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.disclaimer_ahrs), Shadows.shadowOf(disclaimer).getMessage().toString());
		disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the accept button posted, so the preference and the manager are updated
		// before the checks.
		ShadowLooper.idleMainLooper();
		assertTrue(internal.isChecked());
		assertTrue(AHRSManager.getInstance().isAvailable());

		rollRight30();
		// Allows 3° of error from the filter.
		assertEquals(30, shownRoll(settings), 3);

		settings.findPreference("calibrate").performClick(settings.getPreferenceScreen());
		assertEquals("Level attitude calibrated", ShadowToast.getTextOfLatestToast());
		// After calibration the held 30° roll is shown as level, and the check is tighter because
		// the offset equals the current roll.
		assertEquals(0, shownRoll(settings), 0.2);
		// The stored offset is the roll that was measured when calibrating.
		assertEquals(30, PreferenceManager.getDefaultSharedPreferences(settings).getFloat("ahrsRollOffset", 0), 3);

		settings.findPreference("reset").performClick(settings.getPreferenceScreen());
		assertEquals("AHRS reset", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReceiverWithAnAhrsGivesTheAttitude() throws Exception {
		TestHost.freshSingletons(AHRSManager.class, ADSBDataManager.class);
		TestHost.signedIn(true);
		TestHost.joinWifi("stratux");
		map = TestHost.open(MapActivity.class, null);
		TestHost.settle(300);
		// Joining the network is enough for the PFD button to be shown before any frame arrives.
		assertEquals(View.VISIBLE, map.get().findViewById(R.id.btnPfd).getVisibility());
		try (Gdl90Receiver receiver = new Gdl90Receiver(4000)) {
			// The values come back through the getters below as roll, pitch, yaw and G.
			receiver.attitude(-12.5, 4.0, 271.0, 1.2);
			TestHost.settle(300);
		}
		AHRSManager ahrs = AHRSManager.getInstance();
		// Set because this attitude came from the receiver.
		assertTrue(ahrs.isExternal());
		assertEquals(-12.5, ahrs.getRoll(), 1e-4);
		assertEquals(4.0, ahrs.getPitch(), 1e-4);
		assertEquals(271.0, ahrs.getYaw(), 1e-4);
		assertEquals(1.2, ahrs.getG(), 1e-4);
	}
}
