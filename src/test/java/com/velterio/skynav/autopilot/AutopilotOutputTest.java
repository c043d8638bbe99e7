/*
 * Checks that, with autopilot output on and a route active, a GPS fix makes the app write NMEA
 * course sentences to the autopilot's Bluetooth link. The preferences naming the link are
 * committed before MapActivity opens. An NmeaAutopilot then reads the link's output side and
 * splits what the app sends into fields. A two-airport route is made active and one fix is fed,
 * and the test expects exactly the three sentences that fix produces.
 */
package com.velterio.skynav.autopilot;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.ShadowBluetoothLink;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.ui.map.MapActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import standin.NmeaAutopilot;

/**
 * Course data for an autopilot over Bluetooth while a route is active.
 */
@RunWith(AppTestRunner.class)
public class AutopilotOutputTest {

	private static final String AUTOPILOT_ADDRESS = "00:0A:DB:00:17:04";

	@After
	public void leaveTheMap() {
		TestHost.leave();
	}

	@Test
	public void eachFixSendsTheCourseToTheNextWaypoint() throws Exception {
		TestHost.bluetoothOn();
		Application app = TestHost.signedIn(true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autopilotOutput", true)
				.putString("autopilotBTAddress", AUTOPILOT_ADDRESS).commit();
		TestHost.open(MapActivity.class, null);
		// The link is found by the same address the autopilotBTAddress preference holds, and
		// NmeaAutopilot parses whatever the app writes to it.
		NmeaAutopilot autopilot = new NmeaAutopilot(ShadowBluetoothLink.linkTo(AUTOPILOT_ADDRESS).getOutputStreamSink());
		TestHost.settle(100);
		AirportData airports = new AirportData();
		Route route = new Route();
		route.addWaypoint(airports.getAirportByLocationId("BFI"));
		route.addWaypoint(airports.getAirportByLocationId("RNT"));
		app.setActiveRoute(route);

		// south-east of Boeing Field, on the way to Renton
		TestHost.gpsFix(47.51, -122.26, 300, 50, 120);
		List<String[]> sent = autopilot.sentences();
		// One fix gives exactly three sentences, in the order RMC, RMB, APB.
		assertEquals(3, sent.size());
		String[] rmc = sent.get(0);
		assertEquals("GPRMC", rmc[0]);
		assertEquals("A", rmc[2]);
		// Positions are degrees and decimal minutes: 47.51 gives 47° and 0.51 × 60 = 30.60
		// minutes, so 4730.60; -122.26 likewise gives 12215.60 with W.
		assertEquals("4730.60", rmc[3]);
		assertEquals("N", rmc[4]);
		assertEquals("12215.60", rmc[5]);
		assertEquals("W", rmc[6]);
		// RMC field 7 is ground speed in knots and field 8 the track: 97.2 knots is 50 m/s ×
		// 1.944, and 120.0 is the track passed with the fix.
		assertEquals("097.2", rmc[7]);
		assertEquals("120.0", rmc[8]);
		String[] rmb = sent.get(1);
		assertEquals("GPRMB", rmb[0]);
		// RMB fields 4 and 5 are the origin and destination idents, the route's two airports with
		// a K prefix, and fields 6 and 8 give the destination's position.
		assertEquals("KBFI", rmb[4]);
		assertEquals("KRNT", rmb[5]);
		assertEquals("4729.59", rmb[6]);
		assertEquals("12212.94", rmb[8]);
		String[] apb = sent.get(2);
		assertEquals("GPAPB", apb[0]);
		assertEquals("KRNT", apb[10]);
	}
}
