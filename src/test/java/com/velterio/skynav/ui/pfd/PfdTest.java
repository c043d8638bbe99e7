/*
 * Feeds simulated flight data into the app through the simulator link and checks what the PFD
 * draws. link() resets the AHRS singleton, turns the link on from the settings screen and returns
 * the simulator that pushes position and flight data. The map's PFD button puts the PFD view in
 * the "left" fragment, and one manual draw onto a canvas is read back as text and lines. The
 * route's next waypoint drives the bearing and distance lines, and the link is disconnected in
 * finally so no later test inherits it.
 */
package com.velterio.skynav.ui.pfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.preference.PreferenceActivity;
import android.view.View;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.FsxConnector;
import com.velterio.skynav.PreferencesActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.ahrs.AHRSManager;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.ui.map.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCanvas;

import java.util.Locale;

import standin.SimulatorPlugin;

/**
 * The PFD as the map's toolbar opens it, with attitude, airspeed and position from the simulator
 * link.
 */
@RunWith(AppTestRunner.class)
public class PfdTest {

	/**
	 * The simulator link switched on in the settings (its row, as the user taps it), and the
	 * simulator that then feeds the app; the AHRS starts as in a new process.
	 */
	private static SimulatorPlugin link() throws Exception {
		// A new AHRSManager instance keeps attitude from an earlier test out of this one.
		TestHost.freshSingletons(AHRSManager.class);
		PreferenceActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		TestHost.click(settings, "fsxConnector");
		// The caller's try-with-resources closes the plugin.
		return new SimulatorPlugin();
	}

	@Test
	public void thePfdShowsAttitudeSpeedAltitudeHeadingAndTheNextWaypoint() throws Exception {
		Application app = TestHost.signedIn(true);
		Route route = new Route();
		route.addWaypoint(new AirportData().lookupAirport("KSEA", "SEA"));
		route.addWaypoint(new AirportData().lookupAirport("KPAE", "PAE"));
		app.setActiveRoute(route);
		try (SimulatorPlugin sim = link()) {
			// 900 m, tracking 340 at 60 m/s, nose 6 degrees up, wings level, 1.2 G
			sim.position(47.41, -122.31, 900, 340, 60);
			sim.flightData(900, 55, 330, 6, 0, 0, 1.2f);
			TestHost.settle(300);

			Activity map = Robolectric.buildActivity(MapActivity.class).setup().get();
			TestHost.settle(300);
			View button = map.findViewById(R.id.btnPfd);
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();
			TestHost.settle(300);
			PfdView pfd = (PfdView) map.getFragmentManager().findFragmentByTag("left").getView();
			// The PFD redraws from the AHRS and the last fix every 16 ms, the next waypoint's bearing
			// and distance once a second.
			TestHost.elapse(1100);

			Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
			// The view is laid out at 480 by 800 by hand, so the horizon and text positions
			// checked below follow from that size.
			pfd.layout(0, 0, 480, 800);
			pfd.draw(canvas);
			ShadowCanvas drawn = Shadows.shadowOf(canvas);
			StringBuilder text = new StringBuilder();
			// Each drawn string is followed by a newline, so a check like "\n117\n" matches one
			// whole string rather than part of a longer one.
			for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
				text.append(drawn.getDrawnTextEvent(i).text).append('\n');
			}
			String shown = text.toString();

			// the horizon 6 degrees below the centre: 6/90 of the height
			ShadowCanvas.LinePaintHistoryEvent horizon = drawn.getDrawnLine(0);
			// The centre at 400 plus 6/90 of 800 (about 53.3 px) puts the horizon near y = 453.3.
			// It is the first line drawn.
			assertEquals(400 + 6 / 90f * 800, horizon.startY, 0.5);
			// ground speed in knots, GPS altitude in feet, the GPS track as heading
			assertTrue(shown, shown.contains("\n117\n"));
			assertTrue(shown, shown.contains("\n2,952\n"));
			assertTrue(shown, shown.contains("GPS ALT\n"));
			Location here = app.getLastLocation().location;
			// The heading box shows the magnetic GPS track as three digits, so 5 is shown as 005.
			assertTrue(shown, shown.contains(String.format(Locale.US, "\n%03d\n", (int) app.getLastLocation().magTrack)));
			assertTrue(shown, shown.contains("1.2 G\n"));
			// bearing and distance to the active leg's end
			Location paine = route.getNextWaypoint().getLocation();
			// The true bearing from the fix to KPAE is turned into a magnetic one at the fix. The
			// distance in metres becomes nautical miles by dividing by 1852.
			int bearing = (int) LocationData.getMagneticTrack(here.getLatitude(), here.getLongitude(), here.getAltitude(),
					here.bearingTo(paine));
			assertTrue(shown, shown.contains(String.format(Locale.US, "BRG: %03d\u00b0M", bearing)));
			assertTrue(shown, shown.contains(String.format(Locale.US, "DST: %.1f", here.distanceTo(paine) / 1852)));
		} finally {
			FsxConnector.getInstance().disconnect();
		}
	}
}
