/*
 * Feeds simulated GPS fixes and sensor events into the running app and reads back the location
 * data it derives. The first test sends two fixes with no speed or bearing. It expects speed and
 * track computed from the displacement, altitude moved to sea level, and the first fix saved as
 * the last known position. The second test adds pressure, accelerometer and magnetometer sensors
 * before MainActivity starts, so the app finds them. It then checks the altitudes, vertical speed
 * and the heading used when standing still.
 */
package com.velterio.skynav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.velterio.skynav.entities.LocationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * What the app makes of the device's GPS fixes and sensors while it runs.
 */
@RunWith(AppTestRunner.class)
public class LocationSensorTest {

	/**
	 * Every fix has the same 100 m altitude and 5 m accuracy, so only position and time differ
	 * between samples.
	 */
	private static Location fix(double latitude, double longitude, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAltitude(100);
		l.setAccuracy(5);
		l.setTime(time);
		return l;
	}

	private static void send(ShadowSensorManager sensors, Sensor sensor, float... values) {
		// Stamped with the current nanoTime so that successive events carry increasing times.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(System.nanoTime()).build());
	}

	@Test
	public void fixesGetSeaLevelAltitudeSpeedAndTrack() throws Exception {
		Application app = TestHost.signedIn(true);
		// The app's first screen starts the GPS
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLocationManager gps = Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

		long t = System.currentTimeMillis();
		gps.simulateLocation(fix(47.4390, -122.3093, t));
		TestHost.settle(100);
		// 0.01 degree north (1111 m) in 20 s, with no speed or bearing from the receiver, to KSEA,
		// where EGM96 (proj-data's egm96_15.gtx) puts the geoid 22.18 m below the ellipsoid
		gps.simulateLocation(fix(47.4490, -122.3093, t + 20000));
		TestHost.settle(100);

		LocationData last = app.getLastLocation();
		// 100 m above the ellipsoid plus the 22.18 m geoid separation gives 122.18 m above sea
		// level.
		assertEquals(122.18, last.location.getAltitude(), 0.05);
		// 1111 m over 20 s is 55.55 m/s, within 0.3 of 55.6.
		assertEquals(55.6, last.location.getSpeed(), 0.3);
		// Due north; taking the bearing modulo 360 lets a reported 360 pass as 0.
		assertEquals(0, last.location.getBearing() % 360, 0.5);
		// The last position is kept for the next start at most every 30 s: the first fix is kept
		assertEquals(47.4390f, app.getSharedPreferences("gps_fix", Context.MODE_PRIVATE).getFloat("last_latitude_fix", 0), 1e-5f);
	}

	@Test
	public void barometerGivesAltitudeAndVerticalSpeedAndCompassGivesHeading() throws Exception {
		Application app = TestHost.signedIn(true);
		SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = Shadows.shadowOf(manager);
		Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(pressure);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);
		// The corrected pressure altitude is computed against this 1020 hPa setting, while the
		// plain pressure altitude uses the standard atmosphere.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("altimeterSetting", 1020f).commit();
		Robolectric.buildActivity(MainActivity.class).setup();

		// Level at 1000 hPa
		for (int i = 0; i < 25; i++) {
			// Twenty-five readings 20 apart give the app a steady level before anything is read.
			send(sensors, pressure, 1000f);
			TestHost.settle(20);
		}
		// Both expected values come from SensorManager.getAltitude: 1000 hPa against the 1013.25
		// hPa standard is about 111 m, and against the 1020 hPa setting about 167 m.
		assertEquals(SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, 1000f), app.getPressureAltitude(), 0.5f);
		assertEquals(SensorManager.getAltitude(1020f, 1000f), app.getCorrectedPressureAltitude(), 0.5f);
		// Climbing: the pressure falls
		for (int i = 0; i < 3; i++) {
			send(sensors, pressure, 990f);
			TestHost.settle(20);
		}
		// Only the sign is checked: falling pressure must read as a climb.
		assertTrue(app.getVerticalSpeed() > 0);

		// Lying flat with its top towards magnetic east
		for (int i = 0; i < 60; i++) {
			// Sixty pairs of readings let the orientation settle; gravity along +z means the
			// device lies face up.
			send(sensors, accelerometer, 0f, 0f, 9.81f);
			send(sensors, magnetometer, -18f, 0f, -50f);
		}
		// Standing still, the track shown is the compass heading, corrected to true
		LocationData before = app.getLastLocation();
		// The still fix reuses the last known position, so the declination below is taken at the
		// same place.
		Location still = fix(before.latitude, before.longitude, System.currentTimeMillis());
		still.setSpeed(0);
		Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(still);
		TestHost.settle(100);
		// Magnetic 90 degrees plus the local declination, which is positive when east, gives the
		// expected true heading.
		float declination = new GeomagneticField((float) before.latitude, (float) before.longitude, 0,
				System.currentTimeMillis()).getDeclination();
		assertEquals(90 + declination, app.getLastLocation().location.getBearing(), 1f);
	}
}
