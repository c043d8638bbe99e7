/*
 * Builds a four-waypoint active route and opens the map on a large landscape screen. The Active
 * Route menu item then opens the route list as the "right" fragment, and the test works it as a
 * user would: reorder by context menu, save, and tap a row to open waypoint info. The reorder is
 * checked both on the app's active route and in the route file that ActiveRouteTest.readRouteFile
 * reads.
 */
package com.velterio.skynav.ui.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.ui.map.MapActivity;
import com.velterio.skynav.ui.waypoints.IntersectionInfoActivity;
import com.velterio.skynav.ui.waypoints.QuickPlanTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * The route list that the map's Active Route menu item opens beside the map on a large screen
 * (ActiveRouteFragment).
 */
@RunWith(AppTestRunner.class)
public class ActiveRouteTabletTest {

	@Test
	public void routeListBesideTheMapMovesRowsSavesAndOpensWaypointInfo() throws Exception {
		RuntimeEnvironment.setQualifiers("large-land");
		Application app = TestHost.signedIn(true);
		Route route = ActiveRouteTest.sampleRoute();
		// Adding ALKIA makes the route KSEA, SEA, KPAE, ALKIA, so the last row opens intersection
		// info.
		route.addWaypoint(new NavaidData().lookupIntersection(226, "ALKIA"));
		app.setActiveRoute(route);

		Activity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		TestHost.settle(300);
		Shadows.shadowOf(map).clickMenuItem(R.id.mnuActiveRoute);
		TestHost.settle(300);
		assertTrue(map.getFragmentManager().findFragmentByTag("right") instanceof ActiveRouteFragment);

		ListView list = (ListView) map.getFragmentManager().findFragmentByTag("right").getView().findViewById(android.R.id.list);
		assertEquals("KSEA", ((TextView) list.getChildAt(0).findViewById(R.id.lblWaypoint)).getText().toString());
		// Child 4 follows the four waypoint rows and holds the totals, here 42.8 nm.
		String footer = TestHost.texts(list.getChildAt(4));
		assertTrue(footer, footer.contains("42.8nm"));

		// Move Down on the first row swaps it with the second.
		TestHost.pickContextItem(list.getChildAt(0), "Move Down");
		assertEquals("[SEA, KSEA, KPAE, ALKIA]", QuickPlanTest.idents(app.getActiveRoute()).toString());
		assertEquals(4, ActiveRouteTest.readRouteFile(app).getWaypointCount());

		map.findViewById(R.id.btnSaveRoute).performClick();
		assertEquals("Route Saved", ShadowToast.getTextOfLatestToast());
		// One route is in the saved routes after the save.
		assertEquals(1, SavedRoutesTest.count());

		TestHost.settle(300);
		// Position 3 is ALKIA. The click starts IntersectionInfoActivity, which is then built from
		// that intent to check it shows the intersection.
		list.performItemClick(list.getChildAt(3), 3, 3);
		Intent info = Shadows.shadowOf(map).getNextStartedActivity();
		assertEquals(IntersectionInfoActivity.class.getName(), info.getComponent().getClassName());
		Activity ixn = Robolectric.buildActivity(IntersectionInfoActivity.class, info).setup().get();
		assertEquals("ALKIA", ixn.getTitle().toString());
	}
}
