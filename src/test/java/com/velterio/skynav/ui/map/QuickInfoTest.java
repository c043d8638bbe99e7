/*
 * Taps points of the map and checks the quick info windows and the chooser that open. tapOn turns
 * a latitude and longitude into a screen point through the map view and taps there. quickInfo
 * finds the shown window by its "quick_info" tag, and the chooser helpers read and pick rows of
 * the list dialog shown when several things lie under the tap. Each test then presses buttons and
 * checks the route, started intents, toasts, confirmation dialogs and stored data. Runway
 * extensions and traffic targets live in static or singleton state, so the @After method empties
 * both after each test.
 */
package com.velterio.skynav.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.data.WxData;
import com.velterio.skynav.entities.AirSigmet;
import com.velterio.skynav.entities.Airspace;
import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.entities.Tfr;
import com.velterio.skynav.data.UserWaypointData;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.traffic.TrafficManager;
import com.velterio.skynav.traffic.TrafficTarget;
import com.velterio.skynav.ui.waypoints.EditUserWaypointActivity;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Runway;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.ViewImageActivity;
import com.velterio.skynav.ui.waypoints.AirportInfoActivity;
import com.velterio.skynav.webservices.Downloadable;
import com.velterio.skynav.webservices.DownloadableFile;
import com.velterio.skynav.ui.wx.WindsAloftSlice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Taps on the map: the quick info of what lies under the finger, the chooser when several things
 * do, and what their buttons do.
 */
@RunWith(AppTestRunner.class)
public class QuickInfoTest {

	/**
	 * The position of KPAE, where taps aimed at its airport symbol land.
	 */
	private static final double KPAE_LAT = 47.9063, KPAE_LON = -122.2816;

	/** The map around a fix, zoomed in once, its data loaded. */
	private static MapFragment mapAt(double lat, double lon, int zoomIns) throws Exception {
		MapFragment f = MapHost.open();
		MapHost.fix(lat, lon, 0, 0, 100);
		// Each pass presses child 1 of the zoom controls and allows 600 ms for the zoom step; with
		// zoomIns 0 the map keeps its first zoom. The map settles only after the position is given
		// again.
		for (int i = 0; i < zoomIns; i++) {
			((android.widget.ZoomControls) f.getView().findViewById(R.id.zoomControls)).getChildAt(1).performClick();
			TestHost.elapse(600);
		}
		MapHost.fix(lat, lon, 0, 0, 100);
		MapHost.settle(f.mapView);
		return f;
	}

	public static void tapOn(MapFragment f, double lat, double lon) throws Exception {
		// pointFromGeoPoint fills the Point passed in with the pixel for that position at the
		// current zoom and centre, so the tap lands on that spot.
		Point p = f.mapView.pointFromGeoPoint(new GeoPoint(lat, lon), new Point());
		MapHost.tap(f.mapView, p.x, p.y);
		// 500 ms lets the tap's work run and the window or chooser be shown.
		TestHost.elapse(500);
	}

	static Fragment quickInfo(MapFragment f) {
		return f.getFragmentManager().findFragmentByTag("quick_info");
	}

	/**
	 * Collects the text of every TextView in the tree, depth first in child order; buttons and
	 * edit fields count too, since they are TextViews.
	 */
	static List<String> texts(View v) {
		List<String> texts = new ArrayList<String>();
		if (v instanceof TextView) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return texts;
	}

	private static AirportQuickInfoFragment tapAirport(MapFragment f) throws Exception {
		tapOn(f, KPAE_LAT, KPAE_LON);
		Fragment shown = quickInfo(f);
		// The message names whatever was shown, or null, when it is not the airport window.
		assertTrue(String.valueOf(shown), shown instanceof AirportQuickInfoFragment);
		return (AirportQuickInfoFragment) shown;
	}

	/** A button of a shown quick info pressed, and the screen given time to follow. */
	static void click(Fragment shown, int button) throws Exception {
		shown.getView().findViewById(button).performClick();
		TestHost.elapse(200);
	}

	private static Intent started(Activity a) {
		return Shadows.shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void aTapOnAnAirportShowsItsQuickInfoAndItsButtonsAct() throws Exception {
		MapFragment f = mapAt(47.89, -122.28, 1);
		Activity map = f.getActivity();
		Route route = Application.getInstance().getActiveRoute();

		AirportQuickInfoFragment info = tapAirport(f);
		List<String> shown = texts(info.getView());
		assertTrue(shown.toString(), shown.contains("KPAE - SNOHOMISH COUNTY (PAINE FLD)"));
		assertTrue(shown.toString(), shown.contains("16R/34L") && shown.contains("9010' x 150'"));
		assertTrue(shown.toString(), shown.contains("ATIS") && shown.contains("128.65"));
		String distBearing = ((TextView) info.getView().findViewById(R.id.txtDistBearing)).getText().toString();
		// About 1.0 nm: KPAE lies 0.0163° of latitude north of the map point, and 0.0163 × 60 ≈
		// 0.98; the bearing must read 330 to 349°, with two spaces between the distance and the
		// bearing.
		assertTrue(distBearing, distBearing.matches("DIST: 1\\.0nm  BRG: 3[34]\\d°"));

		click(info, R.id.btnRunwayExtensions);
		// Pressing the extensions button closes the window.
		assertNull(quickInfo(f));
		// Both of the airport's runways are marked, each with location id PAE.
		assertEquals(2, MapFragment.extendedRunways.size());
		for (Runway r : MapFragment.extendedRunways) {
			assertEquals("PAE", r.airportLocationId);
		}
		// The map draws the extended centrelines with the runway numbers at their ends.
		ShadowCanvas drawn = Shadows.shadowOf(MapHost.frame(f.mapView));
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			labels.add(drawn.getDrawnTextEvent(i).text);
		}
		assertTrue(labels.toString(), labels.containsAll(Arrays.asList("16R", "34L", "16L [RT]", "34R")));

		// Each button press closes the window, so the airport is tapped again before every button.
		click(tapAirport(f), R.id.btnAddToRoute);
		assertEquals("KPAE", route.getLastWaypoint().getShortName());
		// Adding a waypoint also writes the route to route.obj in the external directory.
		assertTrue(new File(Application.getInstance().externalDir, "route.obj").exists());

		// Direct-to replaces the route with two legs: a user waypoint named USERWP first, then
		// KPAE as the next waypoint.
		click(tapAirport(f), R.id.btnDirectTo);
		Waypoint[] legs = route.getWaypoints();
		assertEquals(2, legs.length);
		assertEquals("USERWP", legs[0].getName());
		assertEquals(route.getNextWaypoint(), legs[1]);
		assertEquals("KPAE", legs[1].getShortName());

		click(tapAirport(f), R.id.btnMoreDetails);
		// started() takes the next intent off the shadow's queue, so each call sees only the
		// intent from the latest button.
		Intent details = started(map);
		assertEquals(AirportInfoActivity.class.getName(), details.getComponent().getClassName());
		click(tapAirport(f), R.id.btnTpp);
		Intent procedures = started(map);
		assertTrue(procedures.getBooleanExtra("showProcedures", false));
		click(tapAirport(f), R.id.btnWindsAloft);
		Intent winds = started(map);
		assertEquals(WindsAloftSlice.class.getName(), winds.getComponent().getClassName());
		// The winds aloft slice receives the airport's latitude as a double extra.
		assertEquals(KPAE_LAT, winds.getDoubleExtra("lat", 0), 1e-4);
	}

	/** The chooser the tap opened, and the label of each of its rows. */
	public static List<String> chooserRows(MapFragment f) {
		// Rows come from the adapter with a null view each time, so every label is read from a
		// newly built row.
		QuickInfoMenuDialogFragment chooser = chooser(f);
		ListView list = (ListView) chooser.getView().findViewById(R.id.listView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.lblName)).getText().toString());
		}
		return rows;
	}

	private static QuickInfoMenuDialogFragment chooser(MapFragment f) {
		for (Fragment shown : f.getFragmentManager().getFragments()) {
			// Only a chooser still added to the manager counts, and the first one found is
			// returned.
			if (shown instanceof QuickInfoMenuDialogFragment && shown.isAdded()) {
				return (QuickInfoMenuDialogFragment) shown;
			}
		}
		throw new AssertionError("no chooser");
	}

	static void choose(MapFragment f, String row) throws Exception {
		int position = chooserRows(f).indexOf(row);
		ListView list = (ListView) chooser(f).getView().findViewById(R.id.listView);
		// performItemClick passes the row view, its position and the position again as the id, as
		// the list's click listener would receive them.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		TestHost.elapse(300);
	}

	@Test
	public void aTapOnSeveralThingsOffersThemAndANavaidJoinsTheRouteByItsAirway() throws Exception {
		MapFragment f = mapAt(47.44, -122.31, 0);
		Route route = Application.getInstance().getActiveRoute();
		// The route already holds navaid 103, which the legs below show as OLM, so adding SEA can
		// follow an airway from it.
		route.addWaypoint(new NavaidData().getNavaidById(103));
		// awyBendsOnly is set false before the airway route is built; with this setting the
		// expected legs include SUMMA between OLM and SEA.
		PreferenceManager.getDefaultSharedPreferences(f.getActivity()).edit().putBoolean("awyBendsOnly", false).commit();

		tapOn(f, 47.4354, -122.3097);
		// The tap hits an airspace, an airport and a navaid; the chooser lists them in that order
		// and ends with More Options.
		assertEquals(Arrays.asList("SEATTLE CLASS B SURFACE AREA", "KSEA - SEATTLE-TACOMA INTL", "SEA - SEATTLE", "More Options"),
				chooserRows(f));
		choose(f, "SEA - SEATTLE");
		Fragment navaid = quickInfo(f);
		assertTrue(String.valueOf(navaid), navaid instanceof NavaidQuickInfoFragment);
		List<String> shown = texts(navaid.getView());
		// The navaid window shows frequency, TACAN channel and the Morse identifier.
		assertTrue(shown.toString(), shown.contains("116.80MHz") && shown.contains("115X") && shown.contains("...  .  .-"));

		// OLM and SEA are both on V23: the app asks, and routes along the airway.
		click(navaid, R.id.btnAddToRoute);
		ConfirmDialogFragment ask = null;
		// The loop keeps the last ConfirmDialogFragment found in the manager's list.
		for (Fragment shownNow : f.getFragmentManager().getFragments()) {
			ask = shownNow instanceof ConfirmDialogFragment ? (ConfirmDialogFragment) shownNow : ask;
		}
		assertTrue(texts(ask.getView()).contains("Route via airway?"));
		click(ask, R.id.btnAccept);
		List<String> legs = new ArrayList<String>();
		for (Waypoint leg : route.getWaypoints()) {
			legs.add(leg.getShortName());
		}
		// Accepting inserts SUMMA on the airway between OLM and SEA, and the quick info closes.
		assertEquals(Arrays.asList("OLM", "SUMMA", "SEA"), legs);
		assertNull(quickInfo(f));
	}

	@Test
	public void weatherQuickInfosShowTheReportTheForecastTheTfrAndTheSigmet() throws Exception {
		MapFragment f = MapHost.open();
		MapDataTest.writeSampleData();
		// The SIGMET layer is made visible and the METAR and TFR update settings are set to "2"
		// before the map settles on the sample data.
		PreferenceManager.getDefaultSharedPreferences(f.getActivity()).edit().putBoolean("layer_showSigmets", true)
				.putString("updateMetars", "2").putString("updateTFRs", "2").commit();
		MapHost.fix(47.48, -122.33, 0, 0, 100);
		MapHost.settle(f.mapView);

		tapOn(f, 47.53, -122.302);
		assertTrue(chooserRows(f).contains("METAR - KBFI"));
		choose(f, "METAR - KBFI");
		List<String> metar = texts(quickInfo(f).getView());
		assertTrue(metar.toString(), metar.contains("METAR - KBFI") && metar.contains("10.0 miles"));
		assertTrue(metar.toString(), metar.contains("Terminal Area Forecast"));
		// The forecast text starts with the station and issue time and breaks the line before each
		// FM group; one such group is checked.
		assertTrue(metar.toString(), metar.stream().anyMatch(s -> s.startsWith("KBFI 121720Z") && s.contains("\nFM130000")));
		// The window is removed by a transaction before the next tap, so quickInfo() then finds
		// the new window and not the old one.
		quickInfo(f).getFragmentManager().beginTransaction().remove(quickInfo(f)).commit();
		TestHost.elapse(200);

		MapHost.fix(47.59, -122.33, 0, 0, 100);
		MapHost.settle(f.mapView);
		tapOn(f, 47.59, -122.33);
		// SFC in the chooser label marks a floor at the surface, and the detail window spells it
		// out as SURFACE.
		assertEquals(Arrays.asList("TFR - 4/1234\nSFC to 3000' MSL", "More Options"), chooserRows(f));
		choose(f, "TFR - 4/1234\nSFC to 3000' MSL");
		List<String> tfr = texts(quickInfo(f).getView());
		assertTrue(tfr.toString(), tfr.contains("SURFACE") && tfr.contains("3000' MSL"));
		quickInfo(f).getFragmentManager().beginTransaction().remove(quickInfo(f)).commit();
		TestHost.elapse(200);

		MapHost.fix(47.40, -122.40, 0, 0, 100);
		MapHost.settle(f.mapView);
		tapOn(f, 47.38, -122.425);
		Fragment sigmet = quickInfo(f);
		assertTrue(String.valueOf(sigmet), sigmet instanceof AirSigmetQuickInfoFragment);
		assertTrue(texts(sigmet.getView()).toString(), texts(sigmet.getView()).contains("SEV TURB"));
	}

	@Test
	public void aTfrWhoseFloorIsAboveTheSurfaceShowsThatFloor() throws Exception {
		MapFragment f = MapHost.open();
		MapDataTest.writeSampleData();
		List<Tfr> tfrs = WxData.getInstance().getTfrAreas(new RectD(-125, 49.5, -116, 45), true);
		tfrs.get(0).lower_alt = 1000;
		// The edited list is written back, so the map reads the raised floor of 1000 when it
		// settles.
		WxData.getInstance().updateTfrs(tfrs);
		MapHost.fix(47.59, -122.33, 0, 0, 100);
		MapHost.settle(f.mapView);

		tapOn(f, 47.59, -122.33);
		// A floor above the surface shows as a height with its type, here 1000' AGL, instead of
		// SFC.
		assertEquals(Arrays.asList("TFR - 4/1234\n1000' AGL to 3000' MSL", "More Options"), chooserRows(f));
		choose(f, "TFR - 4/1234\n1000' AGL to 3000' MSL");
		List<String> tfr = texts(quickInfo(f).getView());
		assertTrue(tfr.toString(), tfr.contains("1000' AGL") && !tfr.contains("SURFACE"));
	}

	@Test
	public void anIntersectionIsFlownDirectAUserWaypointEditedAndTrafficMuted() throws Exception {
		MapFragment f = MapHost.open();
		PreferenceManager.getDefaultSharedPreferences(f.getActivity()).edit().putBoolean("layer_showIxns", true).commit();
		UserWaypoint mine = new UserWaypoint();
		mine.setName("LAKEPT");
		mine.setNotes("");
		// This Coordinate takes longitude first, then latitude.
		mine.setCoordinates(new Coordinate(-122.18, 47.70));
		new UserWaypointData().insertUserWaypoint(mine);
		// A target as a traffic receiver reports it.
		TrafficTarget traffic = new TrafficTarget();
		traffic.targetId = 0xA1B2C3;
		traffic.callsign = "N123AB";
		// The predicted position equals the reported one, and both are the point tapped further
		// down.
		traffic.latitude = traffic.predictedLatitude = 47.66;
		traffic.longitude = traffic.predictedLongitude = -122.22;
		traffic.altitude = 1500;
		traffic.lastUpdateTime = System.currentTimeMillis();
		TrafficManager.getInstance().updateTarget(traffic);
		MapHost.fix(47.69, -122.25, 0, 0, 100);
		MapHost.settle(f.mapView);

		// With the intersection layer on, this tap lands on ALKIA, which is shown as a reporting
		// point.
		tapOn(f, 47.678, -122.294);
		Fragment fix = quickInfo(f);
		assertTrue(String.valueOf(fix), fix instanceof IntersectionQuickInfoFragment);
		assertTrue(texts(fix.getView()).contains("REPORTING POINT"));
		click(fix, R.id.btnDirectTo);
		Route route = Application.getInstance().getActiveRoute();
		assertEquals("ALKIA", route.getNextWaypoint().getShortName());
		// Direct-to gives a two-waypoint route with ALKIA next.
		assertEquals(2, route.getWaypointCount());

		tapOn(f, 47.70, -122.18);
		Fragment user = quickInfo(f);
		assertTrue(String.valueOf(user), user instanceof UserWaypointQuickInfoFragment);
		click(user, R.id.btnEdit);
		Intent edit = started(f.getActivity());
		assertEquals(EditUserWaypointActivity.class.getName(), edit.getComponent().getClassName());
		// The editor is opened with mode 0 and the stored waypoint's database id.
		assertEquals(0, edit.getIntExtra("mode", -1));
		assertEquals(new UserWaypointData().lookupUserWaypoints("LAKEPT").get(0).getId(), edit.getIntExtra("id", -1));

		tapOn(f, 47.66, -122.22);
		Fragment target = quickInfo(f);
		assertTrue(String.valueOf(target), target instanceof TrafficQuickInfoFragment);
		assertTrue(texts(target.getView()).contains("N123AB"));
		click(target, R.id.btnMute);
		ConfirmDialogFragment ask = null;
		for (Fragment shownNow : f.getFragmentManager().getFragments()) {
			ask = shownNow instanceof ConfirmDialogFragment ? (ConfirmDialogFragment) shownNow : ask;
		}
		assertTrue(texts(ask.getView()).contains("Do you really want to mute N123AB?"));
		click(ask, R.id.btnAccept);
		// Muting sets isExcluded on the same object handed to the manager, and getNearestTraffic
		// around its position then returns nothing.
		assertTrue(traffic.isExcluded);
		assertEquals("Traffic Target Muted", ShadowToast.getTextOfLatestToast());
		assertTrue(TrafficManager.getInstance().getNearestTraffic(47.66, -122.22, 1000).isEmpty());
	}

	@Test
	public void theAirportsDirectoryPageOpensFromItsQuickInfo() throws Exception {
		MapFragment f = mapAt(47.52, -122.31, 1);
		// The airport/facility directory's database as its download installs it (downloadable
		// 266), none of its pages.
		Application app = Application.getInstance();
		// The database is copied from target/downloads, and REPLACE_EXISTING lets the copy
		// overwrite a file left from an earlier run.
		Files.copy(new File("target/downloads/dcs.db").toPath(), new File(app.externalDir, "dcs.db").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Downloadable download = new Downloadable();
		download.DownloadableID = 266;
		download.Title = "Airport/Facility Directory";
		download.Description = "Sample directory";
		DownloadableFile file = new DownloadableFile();
		file.FileID = 266;
		file.DownloadableID = 266;
		file.Filename = "dcs.db";
		file.InstallLocation = "dcs.db";
		// Effective one day before now: 24 × 3600 × 1000 ms.
		file.EffectiveDate = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
		download.Files = new DownloadableFile[] { file };
		// The record is stored before the tap, so the quick info opened below already finds the
		// directory.
		DownloadableData.getInstance().addRecord(download, file);

		tapOn(f, 47.53, -122.302);
		choose(f, "KBFI - BOEING FIELD/KING COUNTY INTL");
		click(quickInfo(f), R.id.btnAFD);
		// The page isn't on the device yet: it comes from the directory host first.
		assertTrue(TestHost.settleUntil(() -> Shadows.shadowOf(f.getActivity()).peekNextStartedActivity() != null, 10000));
		Intent shown = started(f.getActivity());
		assertEquals(ViewImageActivity.class.getName(), shown.getComponent().getClassName());
		// The page is stored under the data directory, and it must read as an image with a width
		// above zero.
		File page = new File(app.dataDir, "dcs/20250123/NW_BFI.png");
		assertEquals(page.getAbsolutePath(), shown.getStringExtra("path"));
		assertTrue(ImageIO.read(page).getWidth() > 0);
	}

	@Test
	public void quickInfosOpenWhenTheSystemRecreatesTheMapClose() throws Exception {
		TestHost.signedIn(true);
		ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
		TestHost.elapse(1500);
		MapDataTest.writeSampleData();
		UserWaypoint mine = new UserWaypoint();
		mine.setName("LAKEPT");
		mine.setNotes("");
		mine.setCoordinates(new Coordinate(-122.18, 47.70));
		new UserWaypointData().insertUserWaypoint(mine);
		TrafficTarget traffic = new TrafficTarget();
		traffic.callsign = "N123AB";
		// One of each quick info kind: the chooser with empty lists, and windows built from sample
		// data for an airport, a navaid, an intersection, a user waypoint, a METAR, an
		// AIRMET/SIGMET and a traffic target.
		List<Fragment> shown = Arrays.asList(
				new QuickInfoMenuDialogFragment().setAirspaces(new ArrayList<Airspace>()).setTraffic(new ArrayList<TrafficTarget>())
						.setWaypoints(new ArrayList<Waypoint>()).setMetars(new ArrayList<Metar>()).setTfrs(new ArrayList<Tfr>())
						.setAirmets(new ArrayList<AirSigmet>()),
				AirportQuickInfoFragment.newInstance(new AirportData().lookupAirport("KBFI", "BFI")),
				NavaidQuickInfoFragment.newInstance(new NavaidData().getNavaidById(103)),
				IntersectionQuickInfoFragment.newInstance(new NavaidData().getIntersectionByIdent("ALKIA")),
				UserWaypointQuickInfoFragment.newInstance(new UserWaypointData().lookupUserWaypoints("LAKEPT").get(0)),
				MetarQuickInfoFragment.newInstance(WxData.getInstance().getNearestMetars(47.53, -122.30, 1).get(0)),
				AirSigmetQuickInfoFragment.newInstance(WxData.getInstance().getAirSigmetPolygons(new RectD(-180, 90, 180, -90), true).get(0)),
				TrafficQuickInfoFragment.newInstance(traffic));
		// Each window is shown under its own tag and given 200 ms to attach and create its view.
		for (int i = 0; i < shown.size(); i++) {
			((DialogFragment) shown.get(i)).show(map.get().getFragmentManager(), "shown" + i);
			TestHost.elapse(200);
			assertTrue(String.valueOf(shown.get(i)), shown.get(i).isAdded() && shown.get(i).getView() != null);
		}

		// As after a process restore: the dialogs come back through their empty constructors.
		map.recreate();
		TestHost.elapse(500);
		// After recreation, none of the eight tags is found in the new activity's fragment
		// manager.
		for (int i = 0; i < shown.size(); i++) {
			assertNull(String.valueOf(shown.get(i)), map.get().getFragmentManager().findFragmentByTag("shown" + i));
		}
	}

	@After
	public void noTrafficOrExtensionsLeft() {
		// Traffic targets and extended runways outlive a test in the singleton manager and the
		// static list, so both are emptied after each test.
		TrafficManager.getInstance().clearTargets();
		MapFragment.extendedRunways.clear();
	}
}
