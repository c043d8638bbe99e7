/*
 * Checks the information screens for airports, VORs, NDBs and intersections, opened from the
 * active route panel or by an intent carrying the navaid or ident. renton() builds a two-airport
 * route, puts a fresh report into WxData and opens KRNT's details from the route list. It also
 * stores the signed-in app in the app field. Tests then pick an action with action() and inspect
 * the toast, the started intent or the active route. Route contents are compared through
 * QuickPlanTest.idents.
 */
package com.velterio.skynav.ui.waypoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.data.WxData;
import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.ui.map.MapActivity;
import com.velterio.skynav.ui.map.MapFragment;
import com.velterio.skynav.ui.routes.ActiveRouteActivity;
import com.velterio.skynav.ui.wx.WindsAloftSlice;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The waypoint information screens: airports (six tabs and the action list), VORs, NDBs and
 * intersections.
 */
@RunWith(AppTestRunner.class)
public class WaypointInfoTest {

	/**
	 * Gathers the texts under a tab's view through TestHost.texts; the assertions expect each
	 * label and its value on consecutive newline-separated lines.
	 */
	static String tab(Activity info, int id) {
		return TestHost.texts(info.findViewById(id));
	}

	/** Opens the airport's action list and picks an action. */
	static void action(Activity info, String name) {
		// The ident button opens the action list. Names are matched exactly, and a name not in the
		// list throws, so a renamed action fails the test.
		info.findViewById(R.id.btnIdent).performClick();
		AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = actions.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).equals(name)) {
				items.performItemClick(items.getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError("no action " + name);
	}

	static Intent next(Activity activity) {
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Set by renton(), so a test that calls action(renton(), ...) can still reach the active route
	 * afterwards.
	 */
	private Application app;

	/**
	 * KRNT's information, opened from the active route KSEA-KRNT, with a report from the weather
	 * feed for it.
	 */
	private Activity renton() throws Exception {
		app = TestHost.signedIn(true);
		Route route = new Route();
		route.addWaypoint(new AirportData().lookupAirport("KSEA", "SEA"));
		route.addWaypoint(new AirportData().lookupAirport("KRNT", "RNT"));
		app.setActiveRoute(route);
		// The report is timed 20 minutes before now, and its wind of 160 at 8 knots is what the
		// weather tab must show.
		Metar metar = new Metar();
		metar.stationCode = "KRNT";
		metar.code = "KRNT 141853Z 16008KT 10SM FEW040 12/06 A3012";
		metar.observationTime = new DateTime(DateTimeZone.UTC).minusMinutes(20);
		metar.windDir = 160;
		metar.windSpeed = 8;
		metar.temp = 12f;
		metar.dataSource = "test";
		WxData.getInstance().updateMetar(metar);

		Activity panel = Robolectric.buildActivity(ActiveRouteActivity.class).setup().get();
		TestHost.settle(200);
		ListView list = (ListView) panel.findViewById(android.R.id.list);
		// Row 1 of the route list is KRNT. The context item starts its information screen, which
		// gets 500 of settling before the tabs are read.
		TestHost.pickContextItem(list.getChildAt(1), "View Details");
		Activity info = TestHost.follow(panel);
		TestHost.settle(500);
		return info;
	}

	@Test
	public void airportInfoShowsItsTabs() throws Exception {
		Activity info = renton();
		assertEquals("KRNT", ((TextView) info.findViewById(R.id.btnIdent)).getText().toString());
		assertEquals("RENTON MUNI", ((TextView) info.findViewById(R.id.lblAirportName)).getText().toString());
		String general = tab(info, R.id.tabGeneral);
		assertTrue(general, general.contains("Airport Elevation\n32 feet msl\n"));
		assertTrue(general, general.contains("Control Tower\nYes\n"));
		// The variation is matched loosely, as any whole value from 10 to 19 degrees east.
		assertTrue(general, general.matches("(?s).*Magnetic Variation\n1\\d° East\n.*"));
		assertTrue(tab(info, R.id.tabRunways).contains("Runway 16\nLength\n5382 feet\n"));
		String frequencies = tab(info, R.id.tabFrequencies);
		assertTrue(frequencies, frequencies.contains("RENTON TOWER\n124.70\n"));
		assertTrue(frequencies, frequencies.contains("CTAF\n124.70\n"));
		assertTrue(frequencies, frequencies.contains("UNICOM\n122.95\n"));
		assertTrue(tab(info, R.id.tabRemarks).contains("No remarks available for KRNT"));
		assertTrue(tab(info, R.id.tabWeather).contains("Wind\n160°@8 kts\n"));
		// No plates are installed: the procedures list is empty.
		assertEquals(null, ((ListView) info.findViewById(R.id.tabDtpp)).getAdapter());
	}

	@Test
	public void airportIsAddedToTheRoute() throws Exception {
		action(renton(), "Add to Route");
		assertEquals("Added RENTON MUNI to the active route", ShadowToast.getTextOfLatestToast());
		// Adding KRNT to the route KSEA-KRNT appends it again, taking the count from 2 to 3.
		assertEquals(3, app.getActiveRoute().getWaypointCount());
	}

	@Test
	public void airportOpensItsWindsAloft() throws Exception {
		Activity info = renton();
		action(info, "Winds Aloft");
		Intent winds = next(info);
		assertEquals(WindsAloftSlice.class.getName(), winds.getComponent().getClassName());
		// The winds screen is sent the airport's latitude, 47.4931 for KRNT to within 1e-4.
		assertEquals(47.4931, winds.getDoubleExtra("lat", 0), 1e-4);
	}

	@Test
	public void airportOpensItsPageOnTheWeb() throws Exception {
		Activity info = renton();
		action(info, "View on SkyVector.com");
		Intent browser = next(info);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The web page is opened with a view intent whose URL ends in the airport's ident.
		assertEquals("http://skyvector.com/airport/KRNT", browser.getDataString());
	}

	@Test
	public void airportRunwaysAreExtendedOnTheMap() throws Exception {
		action(renton(), "Runway Extensions");
		// extendedRunways is a static list on MapFragment. The action adds the airport, which is
		// identified there by its location id RNT rather than its ident KRNT.
		assertEquals(1, MapFragment.extendedRunways.size());
		assertEquals("RNT", MapFragment.extendedRunways.get(0).airportLocationId);
	}

	@Test
	public void airportIsFlownDirectTo() throws Exception {
		action(renton(), "Direct To");
		// Direct To replaces the route with two points: USERWP for the current position, then
		// KRNT, which becomes the next waypoint.
		assertEquals("Direct To: RENTON MUNI", ShadowToast.getTextOfLatestToast());
		assertEquals("[USERWP, KRNT]", QuickPlanTest.idents(app.getActiveRoute()).toString());
		assertEquals("KRNT", app.getActiveRoute().getNextWaypoint().getShortName());
	}

	@Test
	public void airportIsShownOnTheMap() throws Exception {
		Activity info = renton();
		action(info, "View on Map");
		Intent map = next(info);
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The map is started with its move-to action and the airport's longitude as an extra, and
		// the information screen finishes once the map is started.
		assertEquals("com.velterio.skynav.ACTION_MOVE_TO", map.getAction());
		assertEquals(-122.2157, map.getDoubleExtra("longitude", 0), 1e-4);
		assertTrue(info.isFinishing());
	}

	@Test
	public void vorInfoAddsTheVorAlongTheAirwayFromTheRoutesLastWaypoint() throws Exception {
		Application app = TestHost.signedIn(true);
		Route route = new Route();
		route.addWaypoint(new AirportData().lookupAirport("KBFI", "BFI"));
		// The route ends at OLM, the point from which the airway routing toward PAE starts.
		route.addWaypoint(new NavaidData().lookupNavaid("OLYMPIA", "OLM", "VORTAC"));
		app.setActiveRoute(route);

		// As the navaid's quick information opens it.
		Intent open = new Intent(app, VORInfoActivity.class).putExtra("vor", new NavaidData().lookupNavaid("PAINE", "PAE", "VOR/DME"));
		Activity info = Robolectric.buildActivity(VORInfoActivity.class, open).setup().get();
		assertEquals("PAINE VOR/DME (PAE)", info.getTitle().toString());
		assertEquals("110.60 MHz", ((TextView) info.findViewById(R.id.txtFrequency)).getText().toString());
		// The Morse text is asserted exactly, with letter groups separated by four spaces.
		assertEquals(".--.    .-    .", ((TextView) info.findViewById(R.id.txtMorseId)).getText().toString());

		info.findViewById(R.id.btnAddToRoute).performClick();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Route via airway?", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
		// Answering yes routes along an airway, so more than three names means at least one fix
		// was inserted between OLM and PAE, while the first two entries stay in place.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.settle(100);
		java.util.List<String> names = QuickPlanTest.idents(app.getActiveRoute());
		assertEquals("KBFI", names.get(0));
		assertEquals("OLM", names.get(1));
		assertEquals("PAE", names.get(names.size() - 1));
		assertTrue(names.toString(), names.size() > 3);

		// Go To starts the map moving to the VOR's latitude, 47.9199.
		info.findViewById(R.id.btnGoTo).performClick();
		Intent map = next(info);
		assertEquals("com.velterio.skynav.ACTION_MOVE_TO", map.getAction());
		assertEquals(47.9199, map.getDoubleExtra("latitude", 0), 1e-4);
	}

	@Test
	public void ndbInfoFliesDirectToTheBeacon() throws Exception {
		Application app = TestHost.signedIn(true);
		// Starting from an empty route, Direct To yields exactly USERWP followed by PWT, with PWT
		// as the next waypoint.
		app.setActiveRoute(new Route());
		Intent open = new Intent(app, NDBInfoActivity.class).putExtra("ndb", new NavaidData().lookupNavaid("BREMERTON", "PWT", "NDB"));
		Activity info = Robolectric.buildActivity(NDBInfoActivity.class, open).setup().get();
		// The NDB's frequency is shown in kHz, where the VOR's was in MHz.
		assertEquals("378 kHz", ((TextView) info.findViewById(R.id.txtFrequency)).getText().toString());

		info.findViewById(R.id.btnDirectTo).performClick();
		assertEquals("[USERWP, PWT]", QuickPlanTest.idents(app.getActiveRoute()).toString());
		assertEquals("PWT", app.getActiveRoute().getNextWaypoint().getShortName());
		assertEquals(MapActivity.class.getName(), next(info).getComponent().getClassName());
		assertTrue(info.isFinishing());
	}

	@Test
	public void intersectionInfoIsFoundByIdentAndAddedToTheRoute() throws Exception {
		Application app = TestHost.signedIn(true);
		Route route = new Route();
		route.addWaypoint(new AirportData().lookupAirport("KRNT", "RNT"));
		app.setActiveRoute(route);

		// As the active route list of large screens opens it.
		Intent open = new Intent(app, IntersectionInfoActivity.class).putExtra("countryId", 226).putExtra("ident", "HAWKZ");
		// This screen looks the intersection up from the countryId and ident extras rather than
		// from a passed object; the title, type and state come from that lookup.
		Activity info = Robolectric.buildActivity(IntersectionInfoActivity.class, open).setup().get();
		assertEquals("HAWKZ", info.getTitle().toString());
		assertEquals("RNAV WAYPOINT", ((TextView) info.findViewById(R.id.txtType)).getText().toString());
		assertEquals("WASHINGTON", ((TextView) info.findViewById(R.id.txtState)).getText().toString());

		// Adding appends HAWKZ after KRNT and closes the screen.
		info.findViewById(R.id.btnAddToRoute).performClick();
		assertEquals("[KRNT, HAWKZ]", QuickPlanTest.idents(app.getActiveRoute()).toString());
		assertTrue(info.isFinishing());

		Intent unknown = new Intent(app, IntersectionInfoActivity.class).putExtra("countryId", 226).putExtra("ident", "NOSUCH");
		// An ident that is not found gives an error toast, and the screen finishes straight away.
		Activity missing = Robolectric.buildActivity(IntersectionInfoActivity.class, unknown).setup().get();
		assertEquals("Error: Waypoint not found", ShadowToast.getTextOfLatestToast());
		assertTrue(missing.isFinishing());
	}
}
