/*
 * Checks that one GPS fix passed straight to the application ends as a single logged tracking
 * message carrying the fix's latitude, longitude and speed. Flight tracking must be on in the
 * default preferences and a Play services package installed in the shadow package manager first.
 */
package com.velterio.skynav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.location.Location;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * With flight tracking on, a fix in flight goes out as the tracking message, through the GCM client
 * (its stand-in only logs what it sends).
 */
@RunWith(AppTestRunner.class)
public class FlightTrackingTest {

	@Test
	public void aFixInFlightIsSent() throws Exception {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// Installing a package info under this name makes the package manager report Play services
		// as present.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
		Application app = TestHost.signedIn(true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("flightTracking", true).commit();

		Location fix = new Location("gps");
		fix.setLatitude(47.45);
		fix.setLongitude(-122.31);
		fix.setSpeed(50);
		fix.setBearing(160);
		fix.setTime(1000);
		// The fix goes to the application's listener directly, with no location manager in
		// between.
		app.onLocationChanged(fix);
		TestHost.settle(1000);

		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("GoogleCloudMessaging");
		assertEquals(1, sent.size());
		String message = sent.get(0).msg;
		// Fields are matched as printed with six decimals, so a speed of 50 must appear as
		// speed=50.000000.
		assertTrue(message, message.contains("message_type=tracking") && message.contains("lat=47.450000")
				&& message.contains("lon=-122.310000") && message.contains("speed=50.000000"));
	}
}
