/*
 * Drives the map's brightness dialog under Robolectric and reads the dimmer service's overlay to
 * see how dark the screen is made. A manual level is checked against the slider's progress. Then
 * automatic mode is fed light readings through the shadow sensor manager. Overlays must be allowed
 * and a light sensor registered before the map opens and the service starts, and both must exist
 * before the dialog is shown.
 */
package com.velterio.skynav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.velterio.skynav.ui.map.MapActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Dimming the screen from the map's night mode settings: by hand, or by the light sensor.
 */
@RunWith(AppTestRunner.class)
public class DimmerServiceTest {

	private ActivityController<MapActivity> map;

	@After
	public void leaveTheMap() {
		// JUnit runs this after each test, including one that fails.
		TestHost.leave();
	}

	/**
	 * Dimming is read as the alpha of the overlay's solid background colour, 0 to 255; the cast
	 * throws ClassCastException if the background is anything but a ColorDrawable.
	 */
	private static int dimming(DimmerService dimmer) {
		return Color.alpha(((ColorDrawable) dimmer.overlayView.getBackground()).getColor());
	}

	private static void light(float lux) {
		SensorManager sensors = (SensorManager) Application.getInstance().getSystemService(Context.SENSOR_SERVICE);
		// The event is addressed to the default light sensor, which exists only because the test
		// registered one with TestHost.addSensors; values[0] carries the lux.
		Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_LIGHT)).setValues(new float[] { lux }).build());
		// Listeners may post their reaction to the main looper, so it is drained before the caller
		// asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theScreenIsDimmedByHandOrByTheLightSensor() throws Exception {
		TestHost.allowOverlays();
		TestHost.addSensors(Sensor.TYPE_LIGHT);
		TestHost.signedIn(true);
		map = TestHost.open(MapActivity.class, null);
		DimmerService dimmer = TestHost.startService(DimmerService.class).get();
		map.get().findViewById(R.id.btnBrightness).performClick();
		ShadowLooper.idleMainLooper();
		Dialog settings = ShadowDialog.getLatestDialog();

		// night mode on at the level the slider shows, then the slider dragged down
		settings.findViewById(R.id.rdoOn).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(dimmer.overlayView.isAttachedToWindow());
		SeekBar level = settings.findViewById(R.id.sbBrightness);
		// The expected alpha is the inverse of the slider percentage: at 40 progress, 255 -
		// 40*255/100 = 255 - 102 = 153; the delta of 1 absorbs rounding.
		assertEquals(255 - level.getProgress() * 255 / 100, dimming(dimmer), 1);
		// held down past the slider's floor
		for (int i = 0; i < 20; i++) {
			// Twenty DPAD_LEFT presses push the bar well past its lowest value; the next assertion
			// pins that floor at 10, not 0.
			level.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		}
		assertEquals(10, level.getProgress());
		// At the floor, 255 - 10*255/100 = 255 - 25 = 230 with integer division, within 1 of 229.
		assertEquals(229, dimming(dimmer), 1);

		// automatic: a dark cockpit dims, daylight clears the screen at the next sample
		settings.findViewById(R.id.rdoAuto).performClick();
		// A second of idle time lets the switch to automatic settle before the first reading
		// arrives.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		light(1.0f);
		assertTrue(dimmer.overlayView.isAttachedToWindow());
		assertEquals(154, dimming(dimmer), 1);
		// Moving the clock 31 seconds lets the next sample fall due, so the bright reading is
		// acted on.
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		light(100f);
		assertFalse(dimmer.overlayView.isAttachedToWindow());
	}
}
