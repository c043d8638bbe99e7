/*
 * Drives search end to end under Robolectric. A menu screen's search button opens the search
 * dialog, search() submits a query there and returns the intent Android is asked to start, and
 * that intent opens the map screen through MapScreen. The result is read from the "left" map
 * fragment's quick info panel and its map position. The first test's second search reuses the same
 * helper against the open map, so the helper relies on the screen having just opened a dialog.
 * leaveTheScreens runs after every test so screens opened by MapScreen do not carry over into the
 * next one.
 */
package com.velterio.skynav.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.SearchView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.FlyMenuActivity;
import com.velterio.skynav.PlanMenuActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.ShadowSearchables;
import com.velterio.skynav.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Search from the plan and fly menus and the route pane: the waypoints whose ident is the query,
 * shown on the map as a tap on them shows them.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowSearchables.class)
public class SearchTest {

	@After
	public void leaveTheScreens() {
		MapScreen.leave();
	}

	/** The user submits the query in the search dialog the screen opened: the search it asks Android to start. */
	private static Intent search(Activity screen, String query) {
		// The search view's id is internal to the platform, so it is looked up by name at runtime.
		// setQuery with submit true fires the search, and the latest dialog must be the one the
		// screen just opened.
		int field = Resources.getSystem().getIdentifier("search_view", "id", "android");
		((SearchView) ShadowDialog.getLatestDialog().findViewById(field)).setQuery(query, true);
		return Shadows.shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void planSearchShowsTheAirportAndTheRoutePaneAddsTheVorOfTwoMatches() throws Exception {
		// The large landscape qualifier gives the two-pane layout, where the map is the fragment
		// tagged "left".
		RuntimeEnvironment.setQualifiers("large-land");
		TestHost.signedIn(true);
		PlanMenuActivity menu = TestHost.open(PlanMenuActivity.class, null).get();
		TestHost.click(menu, "search");
		ActivityController<MapActivity> c = MapScreen.open(MapActivity.class, search(menu, "kpae"));
		TestHost.elapse(3000);
		MapFragment f = (MapFragment) c.get().getFragmentManager().findFragmentByTag("left");
		assertTrue(QuickInfoTest.texts(QuickInfoTest.quickInfo(f).getView()).contains("KPAE - SNOHOMISH COUNTY (PAINE FLD)"));
		MapHost.settle(f.mapView);
		// The map position holds latitude in y and longitude in x, and the 0.01 degree tolerance
		// allows for settling.
		assertEquals(47.9063, f.mapView.getMapPosition().y, 0.01);
		assertEquals(-122.2816, f.mapView.getMapPosition().x, 0.01);

		Shadows.shadowOf(c.get()).clickMenuItem(R.id.mnuAddWaypoint);
		// The second search reaches the already open map as a new intent, delivered between pause
		// and resume as the lifecycle does for a running activity.
		c.pause().newIntent(search(c.get(), "PAE")).resume();
		TestHost.elapse(500);
		// "PAE" matches the airport by its short name and the VOR by its ident, so a chooser lists
		// both before More Options.
		assertEquals(Arrays.asList("KPAE - SNOHOMISH COUNTY (PAINE FLD)", "PAE - PAINE", "More Options"), QuickInfoTest.chooserRows(f));
		QuickInfoTest.choose(f, "PAE - PAINE");
		QuickInfoTest.click(QuickInfoTest.quickInfo(f), R.id.btnAddToRoute);
		assertEquals("PAE", Application.getInstance().getActiveRoute().getLastWaypoint().getShortName());
	}

	@Test
	public void flySearchForNoWaypointSaysSo() throws Exception {
		TestHost.signedIn(true);
		FlyMenuActivity menu = TestHost.open(FlyMenuActivity.class, null).get();
		TestHost.click(menu, "search");
		MapFragment f = (MapFragment) MapScreen.open(MapActivity.class, search(menu, "QQZZ")).get().getFragmentManager()
				.findFragmentByTag("left");
		TestHost.elapse(500);
		assertEquals("No waypoint found for QQZZ", ShadowToast.getTextOfLatestToast());
		// No quick info panel is shown when the query matches nothing.
		assertNull(QuickInfoTest.quickInfo(f));
	}
}
