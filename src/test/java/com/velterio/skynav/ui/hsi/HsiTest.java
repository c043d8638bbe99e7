/*
 * Drives the HSI end to end through the map screen. A signed-in app gets a two-waypoint active
 * route and a GPS fix, the map's HSI button puts an HsiView in the left fragment, and the test
 * reads back what that view paints. draw() renders into a recording canvas, and text() and
 * deviationBar() pick the painted labels and the deviation line out of it. doubleTap() and enter()
 * work the course and bug dialogs. The route and fix must be set before the map opens, and the
 * view must be laid out before it is drawn or tapped.
 */
package com.velterio.skynav.ui.hsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.ui.map.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/**
 * The HSI as the map's toolbar opens it, flying the active route's leg from Seattle-Tacoma to Paine
 * Field.
 */
@RunWith(AppTestRunner.class)
public class HsiTest {

	/**
	 * Hands the application one GPS fix as a provider would: 900 m up at 60 m/s, which the HSI
	 * must show as 60 × 3600 / 1852 = 116.6 kt ground speed, with the given bearing as track.
	 */
	private static void fix(double lat, double lon, float bearing) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(900);
		l.setSpeed(60);
		l.setBearing(bearing);
		l.setTime(System.currentTimeMillis());
		Application.getInstance().onLocationChanged(l);
	}

	private static ShadowCanvas draw(HsiView hsi) {
		// The 480 x 800 bitmap matches the layout the test gives the view; Robolectric's shadow
		// records every string and line drawn on it for the helpers below.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		hsi.draw(canvas);
		return Shadows.shadowOf(canvas);
	}

	private static String text(ShadowCanvas drawn) {
		// Ending each drawn string with a newline lets a check such as contains("TO KPAE\n") match
		// a whole label, not the start of a longer one.
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			s.append(drawn.getDrawnTextEvent(i).text).append('\n');
		}
		return s.toString();
	}

	/** Two taps at the point, 150 ms apart, as a finger makes them. */
	private static void doubleTap(HsiView hsi, android.graphics.Point p) {
		// All four events share this down time and land 0, 50, 150 and 200 ms after it, two
		// down-up pairs that the view must take as one double tap.
		long t = SystemClock.uptimeMillis();
		for (long[] e : new long[][] { { 0, MotionEvent.ACTION_DOWN }, { 50, MotionEvent.ACTION_UP },
				{ 150, MotionEvent.ACTION_DOWN }, { 200, MotionEvent.ACTION_UP } }) {
			MotionEvent ev = MotionEvent.obtain(t, t + e[0], (int) e[1], p.x, p.y, 0);
			hsi.dispatchTouchEvent(ev);
			// Events from obtain() come from a shared pool, so each goes back after dispatch.
			ev.recycle();
		}
	}

	/** The dialog the double tap opened, with the typed number and the button pressed. */
	private static void enter(String title, String number, int button) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checking the title first makes a wrong dialog fail here instead of being typed into.
		assertEquals(title, Shadows.shadowOf(dialog).getTitle().toString());
		// The dialog's view is the number field itself; a null number leaves the field's text
		// untouched, as the neutral-button case uses.
		EditText input = (EditText) Shadows.shadowOf(dialog).getView();
		if (number != null) {
			input.setText(number);
		}
		dialog.getButton(button).performClick();
		// Gives the click's work 100 ms before the caller asserts on its result.
		TestHost.settle(100);
	}

	@Test
	public void theHsiFliesTheActiveLegWithCourseAndBugSet() throws Exception {
		Application app = TestHost.signedIn(true);
		Route route = new Route();
		// Seattle-Tacoma first and Paine Field second make KSEA the previous and KPAE the next
		// waypoint of the active leg.
		route.addWaypoint(new AirportData().lookupAirport("KSEA", "SEA"));
		route.addWaypoint(new AirportData().lookupAirport("KPAE", "PAE"));
		app.setActiveRoute(route);
		// About 4 nm west of the leg, tracking north
		fix(47.60, -122.40, 0);
		// The expected OBS comes from the view's own bearing function on the same two waypoints,
		// so the check holds whatever magnetic correction it applies.
		float legCourse = HsiView.getMagneticBearing(route.getPreviousWaypoint().getLocation(),
				route.getNextWaypoint().getLocation());

		Activity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		TestHost.settle(300);
		map.findViewById(R.id.btnHsi).performClick();
		TestHost.settle(300);
		// The HSI sits in the fragment tagged "left"; laying it out gives it a size before it is
		// drawn and before obsPoint and bugPoint are tapped.
		HsiView hsi = (HsiView) map.getFragmentManager().findFragmentByTag("left").getView();
		hsi.layout(0, 0, 480, 800);

		// The course follows the active leg
		ShadowCanvas drawn = draw(hsi);
		String shown = text(drawn);
		LocationData here = app.getLastLocation();
		Location paine = route.getNextWaypoint().getLocation();
		assertTrue(shown, shown.contains("TO KPAE\n"));
		// Metres over 1852, to one decimal: 7408 m would show as "DST 4.0 nm".
		assertTrue(shown, shown.contains(String.format(Locale.US, "DST %.1f nm\n", here.location.distanceTo(paine) / 1852)));
		assertTrue(shown, shown.contains("G/S 116.6 kt\n"));
		// The cast truncates and %03d pads, so a track of 7.9 shows as "007".
		assertTrue(shown, shown.contains(String.format(Locale.US, "TRK %03d°M\n", (int) here.magTrack)));
		assertTrue(shown, shown.contains(String.format(Locale.US, "OBS %03d°M\n", (int) legCourse)));
		assertFalse(shown, shown.contains("MANUAL OBS"));
		// The deviation bar right of centre (fly right) for the 4 nm left of the leg: full scale,
		// 5 nm, at the outer dot, 2 x 0.3 x the card's radius (190) from the centre
		Location seatac = route.getPreviousWaypoint().getLocation();
		// Angular distance from SeaTac to the aircraft on a sphere of 6371 km.
		double d13 = seatac.distanceTo(here.location) / 6371000.0;
		// Cross-track distance: asin(sin d13 × sin(bearing to aircraft − leg bearing)), turned
		// back into nautical miles; negative means left of the leg.
		double crossTrack = Math.asin(Math.sin(d13) * Math.sin(Math.toRadians(seatac.bearingTo(here.location) - seatac.bearingTo(paine)))) * 6371000.0 / 1852;
		assertEquals(-4, crossTrack, 0.1);
		// Full scale is 5 nm at 114 px, so −4 nm gives −114 × −4 / 5 = 91.2 px right of centre,
		// within 1 px.
		assertEquals(-114 * crossTrack / 5, deviationBar(drawn), 1);

		// A typed course, then the leg's own again
		doubleTap(hsi, hsi.obsPoint);
		enter("Set OBS", "030", AlertDialog.BUTTON_POSITIVE);
		// The course is static on HsiView, and the typed 030 is also kept as 30 under "hsiCrs".
		assertEquals(30, HsiView.course, 0);
		shown = text(draw(hsi));
		assertTrue(shown, shown.contains("OBS 030°M\n"));
		assertTrue(shown, shown.contains("MANUAL OBS\n"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(30, prefs.getFloat("hsiCrs", 0), 0);
		doubleTap(hsi, hsi.obsPoint);
		// Neutral with nothing typed puts the course back on the leg's bearing.
		enter("Set OBS", null, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(legCourse, HsiView.course, 0.001);

		// The track bug
		doubleTap(hsi, hsi.bugPoint);
		enter("Set Track Bug", "120", AlertDialog.BUTTON_POSITIVE);
		assertEquals(120, HsiView.headingBug, 0);
		assertEquals(120, prefs.getFloat("hsiHdg", 0), 0);
	}

	/** The x of the deviation bar: the vertical line from -radius/2 to radius/2 of the card. */
	private static float deviationBar(ShadowCanvas drawn) {
		// The bar's ends sit at ±95 with no offset, so coordinates here are taken about the card's
		// centre and the returned x is the bar's offset from it.
		for (int i = 0; i < drawn.getLinePaintHistoryCount(); i++) {
			ShadowCanvas.LinePaintHistoryEvent l = drawn.getDrawnLine(i);
			if (l.startX == l.stopX && l.startY == -95 && l.stopY == 95) {
				return l.startX;
			}
		}
		throw new AssertionError("No deviation bar");
	}
}
