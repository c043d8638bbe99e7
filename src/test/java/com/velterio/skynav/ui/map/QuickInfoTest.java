package com.velterio.skynav.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Runway;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.waypoints.AirportInfoActivity;
import com.velterio.skynav.ui.wx.WindsAloftSlice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Taps on the map: the quick info of what lies under the finger, the chooser when several things
 * do, and what their buttons do.
 */
@RunWith(AppTestRunner.class)
public class QuickInfoTest {

	private static final double KPAE_LAT = 47.9063, KPAE_LON = -122.2816;

	/** The map around a fix, zoomed in once, its data loaded. */
	private static MapFragment mapAt(double lat, double lon, int zoomIns) throws Exception {
		MapFragment f = MapHost.open();
		MapHost.fix(lat, lon, 0, 0, 100);
		for (int i = 0; i < zoomIns; i++) {
			((android.widget.ZoomControls) f.getView().findViewById(R.id.zoomControls)).getChildAt(1).performClick();
			TestHost.elapse(600);
		}
		MapHost.fix(lat, lon, 0, 0, 100);
		MapHost.settle(f.mapView);
		return f;
	}

	static void tapOn(MapFragment f, double lat, double lon) throws Exception {
		Point p = f.mapView.pointFromGeoPoint(new GeoPoint(lat, lon), new Point());
		MapHost.tap(f.mapView, p.x, p.y);
		TestHost.elapse(500);
	}

	static Fragment quickInfo(MapFragment f) {
		return f.getFragmentManager().findFragmentByTag("quick_info");
	}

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
		assertTrue(distBearing, distBearing.matches("DIST: 1\\.0nm  BRG: 3[34]\\d°"));

		click(info, R.id.btnRunwayExtensions);
		assertNull(quickInfo(f));
		assertEquals(2, MapFragment.extendedRunways.size());
		for (Runway r : MapFragment.extendedRunways) {
			assertEquals("PAE", r.airportLocationId);
		}

		click(tapAirport(f), R.id.btnAddToRoute);
		assertEquals("KPAE", route.getLastWaypoint().getShortName());
		assertTrue(new File(Application.getInstance().externalDir, "route.obj").exists());

		click(tapAirport(f), R.id.btnDirectTo);
		Waypoint[] legs = route.getWaypoints();
		assertEquals(2, legs.length);
		assertEquals("USERWP", legs[0].getName());
		assertEquals(route.getNextWaypoint(), legs[1]);
		assertEquals("KPAE", legs[1].getShortName());

		click(tapAirport(f), R.id.btnMoreDetails);
		Intent details = started(map);
		assertEquals(AirportInfoActivity.class.getName(), details.getComponent().getClassName());
		click(tapAirport(f), R.id.btnTpp);
		Intent procedures = started(map);
		assertTrue(procedures.getBooleanExtra("showProcedures", false));
		click(tapAirport(f), R.id.btnWindsAloft);
		Intent winds = started(map);
		assertEquals(WindsAloftSlice.class.getName(), winds.getComponent().getClassName());
		assertEquals(KPAE_LAT, winds.getDoubleExtra("lat", 0), 1e-4);
		MapFragment.extendedRunways.clear();
	}
}
