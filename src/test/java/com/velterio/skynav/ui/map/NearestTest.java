/*
 * Checks the nearest-waypoint screens for a point south-east of Seattle. One helper opens the
 * tabbed screen signed in and waits for its lists to load. Another returns the pager adapter of
 * its NearestWaypointsFragment, and rows() turns a tab's list into name, distance and bearing
 * strings. The tests check tab titles, distance order, text formats and direct-to from the first
 * row. They also cover the single airport list, which returns to the map, and check that the tabs
 * fill again after the activity is recreated.
 */
package com.velterio.skynav.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.ui.waypoints.NearestWaypointsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The nearest lists the map opens for a point: each kind of waypoint in its tab, nearest first
 * with distance and magnetic bearing, and direct-to from a row.
 */
@RunWith(AppTestRunner.class)
public class NearestTest {

	/** The rows of a tab's list: name, distance, bearing. */
	private static List<String[]> rows(Fragment tab) {
		ListView list = (ListView) tab.getView().findViewById(android.R.id.list);
		List<String[]> rows = new ArrayList<String[]>();
		// A tab whose list has no adapter yet yields no rows instead of a NullPointerException;
		// each row view is built new, with no view given to reuse.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(new String[] { text(row, R.id.lblName), text(row, R.id.lblDistance), text(row, R.id.lblDirection) });
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static float miles(String[] row) {
		// The distance label reads as a number, a space and a unit; for example "1.4 nm" gives
		// 1.4.
		return Float.parseFloat(row[1].split(" ")[0]);
	}

	/** The nearest screen for a point south-east of Seattle, signed in, once its lists have loaded. */
	private static ActivityController<NearestActivity> openNearest() throws Exception {
		TestHost.signedIn(true);
		Application.getInstance().initApplication();
		Intent intent = new Intent(Application.getInstance(), NearestActivity.class);
		// The point is passed as the location extra, stamped with the current time.
		intent.putExtra("location", new LocationData(47.50, -122.25, System.currentTimeMillis()));
		ActivityController<NearestActivity> nearest = Robolectric.buildActivity(NearestActivity.class, intent).setup();
		// The lists fill after setup, and 1500 ms of elapsed time lets them load before any row is
		// read.
		TestHost.elapse(1500);
		return nearest;
	}

	/** The tabs of the screen's nearest-waypoints fragment. */
	private static NearestWaypointsFragment.MyPagerAdapter tabs(Activity nearest) {
		Fragment host = nearest.getFragmentManager().findFragmentById(android.R.id.content);
		// The nearest-waypoints fragment must be the one placed in the activity's content view.
		assertTrue(host instanceof NearestWaypointsFragment);
		ViewPager pager = (ViewPager) host.getView().findViewById(R.id.pager);
		return (NearestWaypointsFragment.MyPagerAdapter) pager.getAdapter();
	}

	@Test
	public void theNearestTabsListByDistanceWithBearingAndFlyDirect() throws Exception {
		NearestWaypointsFragment.MyPagerAdapter tabs = tabs(openNearest().get());
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getCount(); i++) {
			titles.add(String.valueOf(tabs.getPageTitle(i)));
		}
		assertEquals("APT", titles.get(0));

		List<String[]> airports = rows(tabs.getItem(0));
		assertEquals("RENTON MUNI", airports.get(0)[0]);
		for (int i = 1; i < airports.size(); i++) {
			// Each row's distance must be no less than the one before it, so the list runs nearest
			// first; ties pass.
			assertTrue(miles(airports.get(i - 1)) <= miles(airports.get(i)));
		}
		// The nearest airport must read between 1.0 and 1.9 nm, and its bearing must be three
		// digits with a degree sign, such as "045°"; on failure the message shows both labels.
		assertTrue(airports.get(0)[1] + " " + airports.get(0)[2], airports.get(0)[1].matches("1\\.\\d nm") && airports.get(0)[2].matches("\\d{3}°"));

		List<String[]> vors = rows(tabs.getItem(1));
		assertEquals("SEATTLE VORTAC (SEA)", vors.get(0)[0]);

		ListView list = (ListView) tabs.getItem(0).getView().findViewById(android.R.id.list);
		View first = list.getAdapter().getView(0, null, list);
		// Direct-to from the first airport row makes a two-waypoint route whose next waypoint is
		// that airport.
		first.findViewById(R.id.btnDirectTo).performClick();
		Route route = Application.getInstance().getActiveRoute();
		assertEquals("KRNT", route.getNextWaypoint().getShortName());
		assertEquals(2, route.getWaypointCount());
	}

	@Test
	public void theNearestAirportsListFliesDirectAndReturnsToTheMap() throws Exception {
		TestHost.signedIn(true);
		Intent intent = new Intent(Application.getInstance(), NearestAirportsActivity.class);
		intent.putExtra("location", new LocationData(47.50, -122.25, System.currentTimeMillis()));
		Activity nearest = Robolectric.buildActivity(NearestAirportsActivity.class, intent).setup().get();
		TestHost.elapse(1500);

		ListView list = (ListView) nearest.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(list.getAdapter().getView(i, null, list), R.id.lblName));
		}
		assertEquals("RENTON MUNI", names.get(0));
		// Order is checked past the first row as well; on failure the message prints every name in
		// the list.
		assertTrue(names.toString(), names.indexOf("BOEING FIELD/KING COUNTY INTL") < names.indexOf("SEATTLE-TACOMA INTL"));

		list.getAdapter().getView(0, null, list).findViewById(R.id.btnDirectTo).performClick();
		assertEquals("KRNT", Application.getInstance().getActiveRoute().getNextWaypoint().getShortName());
		// From this screen, direct-to also opens the map and finishes the list.
		assertEquals(MapActivity.class.getName(), Shadows.shadowOf(nearest).getNextStartedActivity().getComponent().getClassName());
		assertTrue(nearest.isFinishing());
	}

	@Test
	public void theNearestTabsListAgainWhenTheSystemRecreatesTheScreen() throws Exception {
		ActivityController<NearestActivity> nearest = openNearest();
		// recreate() destroys and rebuilds the activity, and the lists load again in the time that
		// follows.
		nearest.recreate();
		TestHost.elapse(1500);

		NearestWaypointsFragment.MyPagerAdapter tabs = tabs(nearest.get());
		// Tab 5 is the ATC tab; a first row there shows the tabs were filled again rather than
		// left empty.
		assertEquals("ATC", String.valueOf(tabs.getPageTitle(5)));
		assertEquals("SEATTLE - SEATTLE", rows(tabs.getItem(5)).get(0)[0]);
	}
}
