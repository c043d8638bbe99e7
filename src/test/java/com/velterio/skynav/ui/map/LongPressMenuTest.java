/*
 * Opens the map, places the aircraft and frames the view, then long-presses geographic points
 * converted to screen pixels and picks items from the list dialog that opens. Each pick is checked
 * by its effect: the route's points, the next waypoint, the VNAV target, or the intent the
 * activity started. The helpers chain: pressAndHold returns the dialog, items reads its titles,
 * pick clicks one by title and started pops the intent it caused.
 */
package com.velterio.skynav.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.widget.ListView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.waypoints.EditUserWaypointActivity;
import com.velterio.skynav.ui.wx.WindsAloftSlice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The menu a long press on the map opens, and what each item does with the pressed point.
 */
@RunWith(AppTestRunner.class)
public class LongPressMenuTest {

	/** Holds a finger on the point until the menu opens; returns the menu's item titles. */
	private static AlertDialog pressAndHold(MapFragment f, double lat, double lon) throws Exception {
		// The pixel comes from the map's current projection, so the press lands on the intended
		// point only after the map has been framed.
		Point p = f.mapView.pointFromGeoPoint(new GeoPoint(lat, lon), new Point());
		MapHost.longPress(f.mapView, p.x, p.y);
		TestHost.elapse(200);
		Dialog menu = ShadowDialog.getLatestDialog();
		// The message shows the dialog, or null, when the latest dialog is not a showing
		// AlertDialog.
		assertTrue(String.valueOf(menu), menu instanceof AlertDialog && menu.isShowing());
		return (AlertDialog) menu;
	}

	private static List<String> items(AlertDialog menu) {
		ListView list = menu.getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(String.valueOf(list.getItemAtPosition(i)));
		}
		return titles;
	}

	private static void pick(AlertDialog menu, String title) throws Exception {
		// A title the menu lacks gives an index of -1.
		Shadows.shadowOf(menu).clickOnItem(items(menu).indexOf(title));
		TestHost.elapse(300);
	}

	private static Intent started(MapFragment f) {
		// getNextStartedActivity removes the intent it returns, so each pick's intent is read once
		// and never seen by a later check.
		return Shadows.shadowOf(f.getActivity()).getNextStartedActivity();
	}

	@Test
	public void theLongPressMenuActsOnThePressedPoint() throws Exception {
		MapFragment f = MapHost.open();
		MapHost.fix(47.50, -122.30, 0, 0, 100);
		MapHost.frame(f.mapView);
		Route route = Application.getInstance().getActiveRoute();
		LocationData here = Application.getInstance().getLastLocation();

		AlertDialog menu = pressAndHold(f, 47.52, -122.25);
		// Pressed off any route leg, the menu has exactly these six items in this order; Activate
		// Leg appears only on a leg, as the end of the test shows.
		assertEquals(Arrays.asList("'Direct To' Coordinate", "Add Coordinate to Route", "View Nearest Waypoints",
				"Winds Aloft", "Create User Waypoint", "Set as VNAV Target"), items(menu));
		pick(menu, "'Direct To' Coordinate");
		// Direct To replaces the route with two points: the aircraft's last known position and the
		// pressed point.
		Waypoint[] legs = route.getWaypoints();
		assertEquals(2, legs.length);
		assertEquals(here.latitude, legs[0].getCoordinates().y, 1e-6);
		// The 0.002° tolerance, about 0.12 nm of latitude, absorbs rounding of the pressed point
		// to whole pixels.
		assertEquals(47.52, legs[1].getCoordinates().y, 0.002);
		assertEquals(-122.25, legs[1].getCoordinates().x, 0.002);
		assertEquals(legs[1], route.getNextWaypoint());

		pick(pressAndHold(f, 47.47, -122.35), "Add Coordinate to Route");
		// Add Coordinate appends to the two Direct To points, giving 3.
		assertEquals(3, route.getWaypointCount());
		assertEquals(47.47, route.getLastWaypoint().getCoordinates().y, 0.002);

		pick(pressAndHold(f, 47.48, -122.28), "Create User Waypoint");
		Intent create = started(f);
		assertEquals(EditUserWaypointActivity.class.getName(), create.getComponent().getClassName());
		assertEquals(1, create.getIntExtra("mode", -1));
		assertEquals(47.48, create.getDoubleExtra("lat", 0), 0.002);

		// Same point as the previous press; the earlier intent was already taken by started, so
		// the one read here must come from Winds Aloft.
		pick(pressAndHold(f, 47.48, -122.28), "Winds Aloft");
		Intent winds = started(f);
		assertEquals(WindsAloftSlice.class.getName(), winds.getComponent().getClassName());
		assertEquals(-122.28, winds.getDoubleExtra("lon", 0), 0.002);

		pick(pressAndHold(f, 47.46, -122.27), "Set as VNAV Target");
		assertEquals(47.46, route.vnavTargetWaypoint.getCoordinates().y, 0.002);

		pick(pressAndHold(f, 47.49, -122.21), "View Nearest Waypoints");
		Intent nearest = started(f);
		assertEquals(NearestActivity.class.getName(), nearest.getComponent().getClassName());
		assertEquals(47.49, ((LocationData) nearest.getSerializableExtra("location")).latitude, 0.002);

		// Pressed on a leg of the route, the menu offers to fly that leg.
		route.clear();
		AirportData airports = new AirportData();
		route.addWaypoint(airports.lookupAirports("KSEA").get(0));
		Waypoint bfi = airports.lookupAirports("KBFI").get(0);
		route.addWaypoint(bfi);
		Waypoint rnt = airports.lookupAirports("KRNT").get(0);
		route.addWaypoint(rnt);
		route.setNextWaypoint(bfi);
		MapHost.frame(f.mapView);
		// The midpoint of the KBFI to KRNT leg, from the coordinates written here for the two
		// fields, so the press falls on the leg that ends at KRNT.
		menu = pressAndHold(f, (47.53 + 47.4931) / 2, (-122.302 - 122.2157) / 2);
		assertTrue(items(menu).contains("Activate Leg"));
		pick(menu, "Activate Leg");
		// Activating that leg moves the next waypoint from KBFI to its end point, KRNT.
		assertEquals(rnt, route.getNextWaypoint());
	}
}
