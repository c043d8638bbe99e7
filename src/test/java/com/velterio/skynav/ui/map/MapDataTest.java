/*
 * Writes weather, a TFR, a SIGMET, a user waypoint and a user airspace into the app's stores, then
 * moves the aircraft over the sample area and lets the map settle. The checks fall in two groups:
 * what the view's DataManager loaded into its lists, and what the overlays drew, counted by paint
 * colour and width on the shadow canvas. The other tests cover the airport surface filter saved
 * through its settings screen, and a ground station heard over a GDL90 uplink and drawn at its
 * projected pixel. Traffic targets and the map screen are cleared after each test.
 */
package com.velterio.skynav.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.ZoomControls;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.adsb.ADSBDataManager;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.data.UserData;
import com.velterio.skynav.data.UserWaypointData;
import com.velterio.skynav.data.WxData;
import com.velterio.skynav.data.userimport.ParserFactory;
import com.velterio.skynav.entities.AirSigmet;
import com.velterio.skynav.entities.Airspace;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Taf;
import com.velterio.skynav.entities.Tfr;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.traffic.TrafficManager;
import com.velterio.skynav.traffic.TrafficTarget;
import com.velterio.skynav.ui.map.overlays.OverlayFactory;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTReader;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCanvas;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Gdl90Receiver;

/**
 * What the map loads for the view around the aircraft and what its overlays draw of it.
 */
@RunWith(AppTestRunner.class)
public class MapDataTest {

	/**
	 * A class R area from the surface to 3500 MSL, boxed by 47°30′ to 47°36′ N and 122°00′ to
	 * 122°10′ W; it ends up among the user's secondary airspaces, not the primary ones.
	 */
	private static final String OPENAIR = "AC R\nAN LAKE TEST AREA\nAL SFC\nAH 3500 MSL\n"
			+ "DP 47:36:00 N 122:10:00 W\nDP 47:36:00 N 122:00:00 W\nDP 47:30:00 N 122:00:00 W\nDP 47:30:00 N 122:10:00 W\n";

	/** A lon/lat ring written in Mercator metres, as the weather tables keep shapes. */
	private static String mercatorRing(double... lonLat) {
		// Takes alternating lon, lat values, so an odd count makes lonLat[i + 1] throw. The output
		// is a ring body such as ((x1 y1, x2 y2)) with the first pair unprefixed; callers wrap it
		// in POLYGON or MULTIPOLYGON(...) and repeat the first point last, since WKT rings must
		// close.
		StringBuilder s = new StringBuilder("((");
		for (int i = 0; i < lonLat.length; i += 2) {
			s.append(i == 0 ? "" : ", ").append(MercatorProjection.lonToX(lonLat[i])).append(' ')
					.append(MercatorProjection.latToY(lonLat[i + 1]));
		}
		return s.append("))").toString();
	}

	/**
	 * The weather (as the updaters store it) and user data a user would have in the sample area: a
	 * METAR and TAF for Boeing Field, a TFR over the stadium, a SIGMET south-west of Sea-Tac, a
	 * user waypoint and the user's own restricted area east of Renton.
	 */
	static void writeSampleData() throws Exception {
		// Every time is relative to this UTC instant, so the METAR is 20 minutes old, the TFR runs
		// from an hour ago to three hours ahead, and the SIGMET expires in two.
		DateTime now = new DateTime(DateTimeZone.UTC);
		Metar metar = new Metar();
		metar.stationCode = "KBFI";
		metar.code = "KBFI 121853Z 16008KT 10SM BKN025 12/08 A3001";
		metar.observationTime = now.minusMinutes(20);
		metar.ceiling = 2500;
		metar.visibility = 10f;
		metar.dataSource = "ADDS";
		WxData.getInstance().updateMetar(metar);
		Taf taf = new Taf();
		taf.ident = "KBFI";
		taf.forecastTime = now.minusHours(1);
		taf.rawText = "KBFI 121720Z 1218/1318 16008KT P6SM BKN025 FM130000 18010KT P6SM OVC015";
		taf.dataSource = "ADDS";
		WxData.getInstance().updateTaf(taf);

		Tfr tfr = new Tfr();
		tfr.tfr_id = 1;
		tfr.notam_id = "4/1234";
		tfr.name = "SEATTLE STADIUM";
		tfr.tfr_type = "SECURITY";
		tfr.upper_alt = 3000;
		tfr.upper_alt_type = "MSL";
		tfr.lower_alt = 0;
		tfr.lower_alt_type = "AGL";
		tfr.issue_date = now.minusDays(1);
		tfr.effective_date = now.minusHours(1);
		tfr.end_date = now.plusHours(3);
		tfr.comment = "Stadium event";
		// A square 0.02° of longitude by 0.02° of latitude, its first corner repeated to close the
		// ring.
		tfr.geometry = (MultiPolygon) new WKTReader().read("MULTIPOLYGON(" + mercatorRing(-122.34, 47.58,
				-122.32, 47.58, -122.32, 47.60, -122.34, 47.60, -122.34, 47.58) + ")");
		WxData.getInstance().updateTfrs(Arrays.asList(tfr));

		AirSigmet sigmet = new AirSigmet();
		sigmet.type = AirSigmet.AirSigmetType.SIGMET;
		sigmet.code = "SIGMET WHISKEY 1";
		sigmet.description = "SEV TURB";
		sigmet.hazardType = "TURB";
		sigmet.issueDate = now.minusHours(1);
		sigmet.expireDate = now.plusHours(2);
		// The SIGMET box is 0.05° of longitude wide and 0.04° of latitude tall.
		sigmet.bounds = (Polygon) new WKTReader().read("POLYGON" + mercatorRing(-122.45, 47.36, -122.40, 47.36,
				-122.40, 47.40, -122.45, 47.40, -122.45, 47.36));
		WxData.getInstance().updateAirSigmets(Arrays.asList(sigmet));

		UserWaypoint mine = new UserWaypoint();
		mine.setName("LAKEPT");
		mine.setNotes("");
		mine.setCoordinates(new Coordinate(-122.10, 47.45));
		new UserWaypointData().insertUserWaypoint(mine);

		// The OpenAir text is read as ASCII bytes, and every area it yields is added to the user's
		// airspaces.
		List<Airspace> areas = ParserFactory.getParser(ParserFactory.FileType.OPENAIR)
				.parse(new ByteArrayInputStream(OPENAIR.getBytes(StandardCharsets.US_ASCII)));
		new UserData().addAirspace(areas);
	}

	private static boolean drewText(ShadowCanvas c, String text) {
		for (int i = 0; i < c.getTextHistoryCount(); i++) {
			// Matching by prefix also counts labels drawn with more text after the name.
			if (c.getDrawnTextEvent(i).text.startsWith(text)) {
				return true;
			}
		}
		return false;
	}

	private static List<String> names(List<? extends Object> list) {
		List<String> names = new ArrayList<String>();
		for (Object o : list) {
			// Anything that is neither a Waypoint nor an Airspace fails the cast with
			// ClassCastException.
			names.add(o instanceof Waypoint ? ((Waypoint) o).getShortName() : ((Airspace) o).name);
		}
		return names;
	}

	private static int paths(ShadowCanvas c, int color) {
		int n = 0;
		for (int i = 0; i < c.getPathPaintHistoryCount(); i++) {
			// The colour must match exactly, alpha included, so the same hue at another opacity is
			// not counted.
			n += c.getDrawnPathPaint(i).getColor() == color ? 1 : 0;
		}
		return n;
	}

	private static int lines(ShadowCanvas c, int color, float width) {
		int n = 0;
		for (int i = 0; i < c.getLinePaintHistoryCount(); i++) {
			Paint p = c.getDrawnLine(i).paint;
			// Both colour and stroke width must be equal; exact float equality works here because
			// the widths passed in are whole numbers.
			n += p.getColor() == color && p.getStrokeWidth() == width ? 1 : 0;
		}
		return n;
	}

	@Test
	public void theMapShowsTheSampleAreaAroundTheAircraft() throws Exception {
		MapFragment f = MapHost.open();
		writeSampleData();
		// SIGMETs and intersections are switched on.
		PreferenceManager.getDefaultSharedPreferences(f.getActivity()).edit()
				.putBoolean("layer_showSigmets", true).putBoolean("layer_showIxns", true).commit();
		MapView2 v = f.mapView;

		// The aircraft flies north past Boeing Field; the track log keeps a point every 5 s.
		MapHost.fix(47.47, -122.25, 50, 0, 300);
		// 5.1 s is past the 5 s interval, so the track log holds a point from each position and
		// has a segment to draw.
		TestHost.elapse(5100);
		MapHost.fix(47.49, -122.25, 50, 0, 300);
		((ZoomControls) f.getView().findViewById(R.id.zoomControls)).getChildAt(0).performClick();
		// One click on the first child of the zoom controls, and 600 ms for it to take effect,
		// must leave the map at zoom level 10.
		TestHost.elapse(600);
		assertEquals(10, v.getZoomLevel());

		Route route = Application.getInstance().getActiveRoute();
		AirportData airports = new AirportData();
		route.addWaypoint(airports.lookupAirports("KRNT").get(0));
		route.addWaypoint(airports.lookupAirports("KBFI").get(0));
		// A target as a traffic receiver reports it.
		TrafficTarget traffic = new TrafficTarget();
		traffic.targetId = 0xA1B2C3;
		traffic.callsign = "N123AB";
		traffic.latitude = traffic.predictedLatitude = 47.52;
		traffic.longitude = traffic.predictedLongitude = -122.20;
		traffic.altitude = 1500;
		traffic.lastUpdateTime = System.currentTimeMillis();
		TrafficManager.getInstance().updateTarget(traffic);

		MapHost.fix(47.50, -122.25, 50, 0, 300);
		Canvas frame = MapHost.settle(v);
		DataManager data = v.getDataManager();

		List<String> waypoints = names(data.waypoints);
		// containsAll tolerates extra waypoints; these six must load, and KPAE must fall outside
		// the loaded area.
		assertTrue(waypoints.toString(), waypoints.containsAll(Arrays.asList("KSEA", "KBFI", "KRNT", "W55", "SEA", "LAKEPT")));
		assertFalse(waypoints.contains("KPAE"));
		// Exactly one primary airspace; the user's OpenAir area is kept apart in
		// secondaryAirspaces.
		assertEquals(Arrays.asList("SEATTLE CLASS B SURFACE AREA"), names(data.airspaces));
		assertEquals(Arrays.asList("LAKE TEST AREA"), names(data.secondaryAirspaces));
		assertEquals("KBFI", data.metars.get(0).stationCode);
		assertEquals("SEATTLE STADIUM", data.tfrs.get(0).name);
		assertEquals(AirSigmet.AirSigmetType.SIGMET, data.airSigmets.get(0).type);
		assertEquals(3, data.obstacles.size());
		assertTrue(data.runways.containsKey(airports.lookupAirports("KSEA").get(0).getId()));

		ShadowCanvas drawn = Shadows.shadowOf(frame);
		for (String label : new String[] { "KSEA", "KBFI", "KRNT", "LAKEPT" }) {
			assertTrue(label, drewText(drawn, label));
		}
		// The shadow canvas description names the drawables drawn as bitmaps, so markers are
		// matched by resource name.
		String bitmaps = drawn.getDescription();
		assertTrue(bitmaps, bitmaps.contains("drawable/vortac_marker"));
		assertTrue(bitmaps, bitmaps.contains("drawable/acft_icon"));
		// Airspace outlines (class B blue; the user's restricted area and the SIGMET red), METAR
		// flags (ceiling 2500 ft yellow, 10 SM white), TFR and track log lines, the route's active
		// leg and its two waypoint markers (fill and outline each), the traffic's callsign.
		assertTrue(paths(drawn, 0xFF0043FA) >= 1);
		// These are lower bounds, so extra draws of a colour still pass; only the width-4 line and
		// the circle count are exact.
		assertTrue(paths(drawn, 0xFFFF0000) >= 3);
		assertTrue(paths(drawn, 0xFFFFFF00) >= 1);
		assertTrue(paths(drawn, 0xFFFFFFFF) >= 1);
		// Four or more width-5 red lines fit the TFR square's four sides; a single width-4 red
		// line fits a track log of two points.
		assertTrue(lines(drawn, Color.RED, 5f) >= 4);
		assertEquals(1, lines(drawn, Color.RED, 4f));
		assertTrue(lines(drawn, Color.MAGENTA, 11f) >= 1);
		// Two waypoint markers drawn as fill and outline make 4 circles, so any other circle drawn
		// in this frame fails the check.
		assertEquals(4, drawn.getCirclePaintHistoryCount());
		assertTrue(drewText(drawn, "N123AB"));
	}

	@Test
	public void theAirportFilterLeavesOnlyWaterFieldsOnTheMap() throws Exception {
		MapFragment f = MapHost.open();
		// setup() takes the settings activity through create, start and resume, so its views exist
		// before they are clicked.
		Activity filter = Robolectric.buildActivity(AirportFilterSettingsActivity.class).setup().get();
		((RadioButton) filter.findViewById(R.id.rbSurfaceWater)).setChecked(true);
		filter.findViewById(R.id.btnSave).performClick();
		assertTrue(filter.isFinishing());

		MapHost.fix(47.60, -122.32, 0, 0, 100);
		MapHost.settle(f.mapView);
		// Near this position, only W55 passes the water-surface filter.
		assertEquals(Arrays.asList("W55"), names(f.mapView.getDataManager().airports));
		// The water option is stored as 2 under filterSurfaceType; 0 is only the fallback when
		// nothing was saved.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(filter).getInt("filterSurfaceType", 0));
	}

	@Test
	public void aGroundStationTheReceiverHearsShowsOnTheMap() throws Exception {
		// A fresh ADSBDataManager keeps stations heard in other tests off this map.
		TestHost.freshSingletons(ADSBDataManager.class);
		TestHost.joinWifi("stratux");
		MapActivity map = MapScreen.phone().get();
		// The phone layout holds the map fragment under the tag left.
		MapView2 v = ((MapFragment) map.getFragmentManager().findFragmentByTag("left")).mapView;
		MapHost.fix(47.50, -122.25, 50, 0, 300);
		// The receiver hears the uplink of a station north-west of the aircraft.
		try (Gdl90Receiver receiver = new Gdl90Receiver(4000)) {
			// The heartbeat comes before the uplink, and the try block closes the receiver before
			// the map is drawn, so the station must already be held in the app's data.
			receiver.heartbeat(true);
			receiver.uplink(47.52, -122.28);
			TestHost.settle(300);
		}
		ShadowCanvas drawn = Shadows.shadowOf(MapHost.settle(v));

		// The layer is on by default, as the map's last read of its setting has it.
		assertTrue(v.getOverlayFactory().isOverlayEnabled(OverlayFactory.MapLayer.ADSB_GROUNDSTATIONS));
		// The station's pixel must be on screen, or the circle position checks below would test a
		// point outside the view.
		Point station = v.getProjection().toMapPixels(new GeoPoint(47.52, -122.28), null);
		assertTrue(v.getProjection().getScreenRect().contains(station.x, station.y));
		int stations = 0;
		for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
			ShadowCanvas.CirclePaintHistoryEvent circle = drawn.getDrawnCircle(i);
			// Circles of this fill colour are taken to be station markers; exactly one must sit
			// within one pixel of the projected point.
			if (circle.paint.getColor() == 0xFFAEF29D) {
				assertEquals(station.x, circle.centerX, 1);
				assertEquals(station.y, circle.centerY, 1);
				stations++;
			}
		}
		assertEquals(1, stations);
	}

	@After
	public void noTrafficLeft() {
		// Traffic targets live in a singleton, so the one added above would otherwise reach later
		// tests.
		TrafficManager.getInstance().clearTargets();
		MapScreen.leave();
	}
}
