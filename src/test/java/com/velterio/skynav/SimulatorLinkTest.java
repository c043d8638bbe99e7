/*
 * Drives the simulator link through its settings preference. One click connects, and a simulator
 * peer then sends position, flight data and one traffic target; the test checks that these reach
 * the app's location, airspeed and altitude, the AHRS manager and the traffic manager. A second
 * click disconnects, and the app must take attitude and location from the phone again. The other
 * test holds the link's UDP port open so the link cannot run, and expects the same fallback.
 */
package com.velterio.skynav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.velterio.skynav.ahrs.AHRSManager;
import com.velterio.skynav.traffic.TrafficManager;
import com.velterio.skynav.traffic.TrafficTarget;

import java.net.DatagramSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import standin.SimulatorPlugin;

/**
 * The flight simulator link, switched on and off in the settings.
 */
@RunWith(AppTestRunner.class)
public class SimulatorLinkTest {

	@Test
	public void theSimulatorFliesTheApp() throws Exception {
		TestHost.freshSingletons(AHRSManager.class, TrafficManager.class);
		Application app = TestHost.signedIn(true);
		PreferenceActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Preference link = settings.findPreference("fsxConnector");
		// The same preference toggles: this first click connects, the click further down
		// disconnects, and its summary offers the opposite action.
		link.performClick(settings.getPreferenceScreen());
		assertTrue(FsxConnector.getInstance().isConnected());
		assertEquals("Tap to disconnect from FSX", link.getSummary().toString());
		TestHost.settle(200);

		// The simulator closes at the end of this block, before the checks, so these read the last
		// values the app kept rather than a live feed; settle(300) inside the block gives the
		// packets time to arrive.
		try (SimulatorPlugin simulator = new SimulatorPlugin()) {
			simulator.position(47.55, -122.35, 1000, 160, 60);
			simulator.flightData(990, 115, 158, 5, -10, 0, 1.1f);
			simulator.traffic(77, "N77SIM", 47.56, -122.35, 1100, 340, 50, -3);
			TestHost.settle(300);
		}
		assertEquals(47.55, app.getLastLocation().latitude, 1e-6);
		assertEquals(-122.35, app.getLastLocation().longitude, 1e-6);
		assertEquals(1000, app.getLastLocation().location.getAltitude(), 0.5);
		assertEquals(115, app.getIndicatedAirspeed(), 0);
		assertEquals(990, app.getPressureAltitude(), 0);
		AHRSManager ahrs = AHRSManager.getInstance();
		assertTrue(ahrs.isExternal());
		assertEquals(5, ahrs.getPitch(), 1e-4);
		assertEquals(-10, ahrs.getRoll(), 1e-4);
		assertEquals(158, ahrs.getYaw(), 1e-4);
		TrafficTarget target = TrafficManager.getInstance().getTargetById(77);
		assertEquals("N77SIM", target.callsign);
		// 0.6 comes from the target sitting 0.01° of latitude north on the same longitude: one
		// degree of latitude is 60 nautical miles, so 0.01 × 60 = 0.6.
		assertEquals(0.6, target.rangeMiles, 0.01);
		// 328 is the 1100 − 1000 gap between target and own altitude times about 3.28, the
		// metre-to-foot factor.
		assertEquals(328, target.relativeAltitude, 1);

		link.performClick(settings.getPreferenceScreen());
		TestHost.settle(200);
		assertFalse(FsxConnector.getInstance().isConnected());
		assertFalse(ahrs.isExternal());
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// After disconnecting, the app must be registered with the shadow location manager again,
		// so it is back on the phone's own positions.
		assertTrue(Shadows.shadowOf(locations).getLocationUpdateListeners().contains(app));
	}

	@Test
	public void aLinkWhosePortIsTakenEndsAndGivesThePhonesLocationBack() throws Exception {
		TestHost.freshSingletons(AHRSManager.class, TrafficManager.class);
		Application app = TestHost.signedIn(true);
		PreferenceActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// Another program on the phone listens on the link's port.
		try (DatagramSocket other = new DatagramSocket(25611)) {
			TestHost.click(settings, "fsxConnector");
			// settleUntil returns false if the link is still connected after 5000 ms; the socket
			// stays bound for that whole wait, so the link can only end because its port is taken.
			assertTrue(TestHost.settleUntil(() -> !FsxConnector.getInstance().isConnected(), 5000));
		}
		assertFalse(AHRSManager.getInstance().isExternal());
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(Shadows.shadowOf(locations).getLocationUpdateListeners().contains(app));
	}
}
