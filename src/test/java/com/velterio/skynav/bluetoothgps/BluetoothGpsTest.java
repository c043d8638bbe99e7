/*
 * Checks that a paired Bluetooth GPS replaces the phone's location provider, and that losing it
 * falls back to the system provider with a warning. Preferences select the receiver by address
 * before MapActivity opens. NmeaGps writes sentences into the link's input side, and the app
 * parses them into the application's last location. Closing that stream ends the link; the app is
 * then expected to register for system location updates again and show a GPS-lost window.
 */
package com.velterio.skynav.bluetoothgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.ShadowBluetoothLink;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.alerts.AlertManager;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.ui.map.MapActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.OutputStream;

import standin.NmeaGps;

/**
 * A Bluetooth GPS receiver as the position source.
 */
@RunWith(AppTestRunner.class)
public class BluetoothGpsTest {

	private static final String GPS_ADDRESS = "00:0A:DB:00:17:03";

	@After
	public void leaveTheMap() {
		TestHost.leave();
	}

	@Test
	public void theBluetoothGpsGivesThePositionUntilItIsLost() throws Exception {
		TestHost.allowOverlays();
		TestHost.bluetoothOn();
		// as a new process makes it, MainActivity first
		TestHost.freshSingletons(AlertManager.class);
		Application app = TestHost.signedIn(true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useBluetoothGps", true)
				.putString("gpsBTAddress", GPS_ADDRESS).commit();
		TestHost.open(MapActivity.class, null);
		// This stream feeds the bytes the app reads from the Bluetooth socket, so closing it later
		// acts as the receiver going away.
		OutputStream link = ShadowBluetoothLink.linkTo(GPS_ADDRESS).getInputStreamFeeder();
		new NmeaGps(link).fix(47.45, -122.31, 300.0, -21.0, 100, 270);
		TestHost.settle(300);

		LocationData own = app.getLastLocation();
		assertEquals("BluetoothGPS", own.location.getProvider());
		assertEquals(47.45, own.latitude, 1e-5);
		assertEquals(-122.31, own.longitude, 1e-5);
		assertEquals(300.0, own.location.getAltitude(), 2.0);
		// Speed is sent in knots and stored in metres per second: 100 knots × 0.5144445 = 51.44
		// m/s.
		assertEquals(100 * 0.5144445, own.location.getSpeed(), 0.01);
		assertEquals(270, own.location.getBearing(), 0.01);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// While the Bluetooth GPS supplies fixes, the app is not among the system
		// LocationManager's listeners.
		assertFalse(Shadows.shadowOf(locations).getLocationUpdateListeners().contains(app));

		// the receiver is switched off
		link.close();
		TestHost.settle(500);
		// Once the link has closed, the app has registered itself with the LocationManager again.
		assertTrue(Shadows.shadowOf(locations).getLocationUpdateListeners().contains(app));
		WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		boolean shown = false;
		// The warning is a window added through the WindowManager, so every added view is searched
		// for a title with the GPS-lost text.
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
			TextView title = window.findViewById(R.id.lblTitle);
			shown |= title != null && title.getText().toString().equals("WARNING: GPS LOST");
		}
		assertTrue(shown);
	}
}
