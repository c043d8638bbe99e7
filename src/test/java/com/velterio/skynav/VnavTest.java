/*
 * Drives the VNAV profile screen against a two-waypoint active route and one simulated GPS fix.
 * The target waypoint is picked from a list dialog, the screen's fields are filled in, and the
 * saved profile is checked on the Route in metres. The VSR and time-to-VNAV readouts are then
 * recomputed here from the app's last location, and clearing the profile is checked to blank them
 * again. The fix is sent through the shadow LocationManager, so it reaches the app only after
 * MainActivity has started the GPS.
 */
package com.velterio.skynav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Route;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The VNAV profile screen: a descent to an altitude near a route waypoint, with the vertical
 * speed it needs and the time until it starts.
 */
@RunWith(AppTestRunner.class)
public class VnavTest {

	@Test
	public void aProfileIsSetShownAndCleared() throws Exception {
		Application app = TestHost.signedIn(true);
		// The app's first screen starts the GPS
		Robolectric.buildActivity(MainActivity.class).setup();
		Route route = new Route();
		Airport ksea = new AirportData().lookupAirports("KSEA").get(0);
		Airport kbfi = new AirportData().lookupAirports("KBFI").get(0);
		route.addWaypoint(ksea);
		route.addWaypoint(kbfi);
		// The screen reads this route, so the route must be active before the screen is built.
		app.setActiveRoute(route);

		// 15 nm south of Boeing Field at 60 m/s, about 3000 ft up
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.28);
		fix.setLongitude(-122.302);
		fix.setAltitude(890);
		fix.setSpeed(60);
		fix.setBearing(0);
		fix.setTime(System.currentTimeMillis());
		// Sent through the platform's location service rather than straight to the app, so the
		// path MainActivity set up is used.
		Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TestHost.settle(100);

		Activity screen = Robolectric.buildActivity(VnavPreferencesActivity.class).setup().get();
		Button target = (Button) screen.findViewById(R.id.btnWaypoint);
		target.performClick();
		AlertDialog waypoints = (AlertDialog) ShadowDialog.getLatestDialog();
		// Items are listed in route order, so index 1 is the second waypoint added, KBFI.
		assertEquals("KBFI", waypoints.getListView().getAdapter().getItem(1).toString());
		Shadows.shadowOf(waypoints).clickOnItem(1);
		assertEquals("KBFI", target.getText().toString());
		assertEquals(String.format("(%dft MSL)", kbfi.elevation_ft_msl),
				((TextView) screen.findViewById(R.id.txtWaypointElevation)).getText().toString());

		// Down to 1000 ft MSL, 2 nm before the field, at 500 fpm
		((EditText) screen.findViewById(R.id.txtTargetAltitude)).setText("1000");
		((RadioButton) screen.findViewById(R.id.rdoMSL)).setChecked(true);
		((EditText) screen.findViewById(R.id.txtTargetOffset)).setText("2");
		((RadioButton) screen.findViewById(R.id.rdoBefore)).setChecked(true);
		((EditText) screen.findViewById(R.id.txtProfile)).setText("500");
		screen.findViewById(R.id.btnSetProfile).performClick();
		assertEquals("VNAV Profile Saved", ShadowToast.getTextOfLatestToast());
		assertSame(kbfi, route.vnavTargetWaypoint);
		// 1000 ft × 0.3048 = 304.8 m, so the altitude is kept in metres above sea level.
		assertEquals(304.8f, route.vnavTargetAltitude, 0.01f);
		// 2 nm × 1852 = 3704 m, and the sign is negative because "before" was chosen.
		assertEquals(-3704f, route.vnavOffset, 0.1f);
		// The vertical speed is kept as entered, in fpm, without a unit change.
		assertEquals(500f, route.vnavProfile, 0f);

		// The readouts: the descent rate that reaches the altitude in the distance left, and the
		// time until a 500 fpm descent must start
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		LocationData now = app.getLastLocation();
		// Ground distance still to cover: the distance to the waypoint less the 3704 m offset.
		float distance = now.location.distanceTo(kbfi.getLocation()) - 3704f;
		float drop = (float) now.altitude - 304.8f;
		// At 60 m/s a minute covers 3600 m, so this is the time left in minutes.
		float minutes = distance / (60f * 60f);
		// Metres to lose per minute, turned into feet and made negative for a descent; it is
		// allowed to differ from the shown value by 5 fpm.
		assertEquals(-drop / minutes * 3.28084f, fpm(((TextView) screen.findViewById(R.id.txtVSR)).getText().toString()), 5f);
		// 500 fpm × 0.00508 = 2.54 m/s; for example, a drop from 890 m to 304.8 m is 585.2 m,
		// which takes about 230.4 s.
		float descentSeconds = drop / (500 * 0.00508f);
		// Those 230.4 s at 60 m/s cover 13,824 m; with 24,000 m left, 10,176 m remain before the
		// descent, which is 169.6 s.
		float secondsToGo = (distance - descentSeconds * 60f) / 60f;
		// Truncated minutes and seconds, so 169.6 s is shown as "02:49".
		assertEquals(String.format(Locale.US, "%02d:%02d", (int) (secondsToGo / 60), (int) (secondsToGo % 60)),
				((TextView) screen.findViewById(R.id.txtTimeToVnav)).getText().toString());

		screen.findViewById(R.id.btnClearProfile).performClick();
		assertNull(route.vnavTargetWaypoint);
		// Gives the refresh time to run again after the profile is cleared.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals("---fpm", ((TextView) screen.findViewById(R.id.txtVSR)).getText().toString());
		assertEquals("--:--", ((TextView) screen.findViewById(R.id.txtTimeToVnav)).getText().toString());
	}

	private static float fpm(String text) {
		// Drops the unit suffix; a leading minus sign is kept and parsed.
		return Float.parseFloat(text.replace("fpm", ""));
	}
}
