/*
 * Robolectric tests for the saved-routes tab screen and a route's details screen. Routes are
 * written straight into the database through RouteData, and count() reads the row total back. Each
 * test signs in, seeds routes, and builds ListRoutesTabActivity. It then starts the list for one
 * tab from that tab's own intent and drives rows, context menus and dialogs. Results are checked
 * in toasts, the Application's active route and the database row count.
 */
package com.velterio.skynav.ui.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.RouteData;
import com.velterio.skynav.entities.Route;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Saved routes (the two tabs of ListRoutesTabActivity) and a route's details screen.
 */
@RunWith(AppTestRunner.class)
public class SavedRoutesTest {

	/**
	 * Inserts through its own RouteData connection and returns route.routeId as it stands after
	 * insertRoute; the details test relies on this being the id that the list later passes in the
	 * "routeId" extra.
	 */
	static int save(Route route, String name) throws Exception {
		route.routeName = name;
		RouteData data = new RouteData();
		data.openDatabase();
		data.insertRoute(route);
		data.close();
		return route.routeId;
	}

	/**
	 * Counts every row getAllRoutes yields, closing the cursor and the database first, so tests
	 * can see that a delete reached storage and not only the adapter.
	 */
	public static int count() {
		RouteData data = new RouteData();
		data.openDatabase();
		Cursor c = data.getAllRoutes();
		int n = c.getCount();
		c.close();
		data.close();
		return n;
	}

	/**
	 * The list in one of the tabs. The tab host starts it from the tab's intent inside the group,
	 * which Robolectric's TabHost leaves to the test.
	 */
	static ListRoutesActivity tab(ActivityGroup tabs, String tag) {
		// The activity comes back already fully set up.
		return tabScreen(tabs, tag).get();
	}

	/** The list in one of the tabs, as its controller, for a test that leaves the list and comes back. */
	static ActivityController<ListRoutesActivity> tabScreen(ActivityGroup tabs, String tag) {
		// The tab spec found by tag supplies the intent that becomes the list activity's launch
		// intent; setup() runs it through create, start and resume.
		TabHost host = (TabHost) tabs.findViewById(R.id.tabhost);
		Intent content = Shadows.shadowOf(Shadows.shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
		return Robolectric.buildActivity(ListRoutesActivity.class, content).setup();
	}

	@Test
	public void savedRouteIsActivatedFromTheListAndDeleted() throws Exception {
		// The returned Application is where the active route is checked later.
		Application app = TestHost.signedIn(true);
		save(ActiveRouteTest.sampleRoute(), "North");
		Route single = new Route();
		// A one-waypoint route made from the third waypoint of the sample route.
		single.addWaypoint(ActiveRouteTest.sampleRoute().waypoints.get(2));
		save(single, "Paine only");

		ActivityGroup tabs = Robolectric.buildActivity(ListRoutesTabActivity.class).setup().get();
		TestHost.settle(200);
		ListRoutesActivity all = tab(tabs, "alphabetical");
		ListView list = all.getListView();
		// With the "alphabetical" tag, "North" sorts before "Paine only", so row 0 is the
		// three-waypoint sample route at 29.1 NM.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("North", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		assertEquals("TOTAL DISTANCE: 29.1 NM",
				((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());

		ActiveRouteTest.contextItem(list, 0, "Activate Route");
		assertEquals("Route Activated", ShadowToast.getTextOfLatestToast());
		assertEquals("North", app.getActiveRoute().routeName);
		assertEquals(3, app.getActiveRoute().getWaypointCount());
		// After activation the next waypoint is the second one, SEA, which row 1 of the details
		// screen also shows.
		assertEquals("SEA", app.getActiveRoute().getNextWaypoint().getShortName());

		// A route of one waypoint has no leg to start.
		ActiveRouteTest.contextItem(list, 1, "Activate Route");
		assertEquals("Paine only", app.getActiveRoute().routeName);

		// Row 1 is "Paine only", so its deletion must leave one row in both the adapter and the
		// database.
		ActiveRouteTest.contextItem(list, 1, "Delete Route");
		assertEquals("Route Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, count());
	}

	@Test
	public void theListShowsTheRoutesAgainWhenTheUserComesBackToIt() throws Exception {
		TestHost.signedIn(true);
		save(ActiveRouteTest.sampleRoute(), "North");
		ActivityGroup tabs = Robolectric.buildActivity(ListRoutesTabActivity.class).setup().get();
		TestHost.settle(200);
		ActivityController<ListRoutesActivity> all = tabScreen(tabs, "alphabetical");

		// Stopping before the requery loop reproduces what the screen goes through before a
		// restart.
		all.pause().stop();
		// On the restart Android requeries each cursor the screen manages, and throws for a closed one.
		for (Cursor managed : Shadows.shadowOf(all.get()).getManagedCursors()) {
			// Each managed cursor must still be open and requery successfully, so nothing the
			// screen manages may be closed on stop.
			assertTrue(managed.requery());
		}
		all.restart().start().resume();
		TestHost.settle(100);
		// The adapter item is the cursor moved to row 0, read by its "route_name" column.
		Cursor rows = (Cursor) all.get().getListView().getAdapter().getItem(0);
		assertEquals("North", rows.getString(rows.getColumnIndex("route_name")));
	}

	@Test
	public void detailsScreenRenamesActivatesAndDeletes() throws Exception {
		Application app = TestHost.signedIn(true);
		int id = save(ActiveRouteTest.sampleRoute(), "North");

		ActivityGroup tabs = Robolectric.buildActivity(ListRoutesTabActivity.class).setup().get();
		TestHost.settle(200);
		ListRoutesActivity all = tab(tabs, "alphabetical");
		ListView list = all.getListView();
		// The click passes the adapter's row id, and the test expects that id to reach the details
		// screen as the "routeId" extra.
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		Intent open = Shadows.shadowOf(all).getNextStartedActivity();
		assertEquals(id, open.getIntExtra("routeId", -1));

		// Robolectric only records the started intent, so the details screen is built from it
		// here.
		Activity details = Robolectric.buildActivity(RouteDetailsActivity.class, open).setup().get();
		TestHost.settle(200);
		ListView rows = (ListView) details.findViewById(android.R.id.list);
		assertEquals("SEA", ((TextView) rows.getChildAt(1).findViewById(R.id.lblWaypoint)).getText().toString());
		// The course is matched by its three-digit magnetic format rather than an exact value.
		assertTrue(((TextView) rows.getChildAt(1).findViewById(R.id.lblCourse)).getText().toString().matches("\\d{3}°M"));
		assertEquals("0.8nm", ((TextView) rows.getChildAt(1).findViewById(R.id.lblDistance)).getText().toString());
		// Row 3 shows 29.1nm, the same figure as the list's total distance.
		assertEquals("29.1nm", ((TextView) rows.getChildAt(3).findViewById(R.id.lblDistance)).getText().toString());

		details.findViewById(R.id.btnRename).performClick();
		TestHost.settle(100);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.txtName)).setText("Paine trip");
		rename.findViewById(R.id.btnAccept).performClick();
		assertEquals("Paine trip", ((TextView) details.findViewById(R.id.lblTitle)).getText().toString());

		// Activating from details both sets the active route, under its new name, and finishes the
		// screen.
		details.findViewById(R.id.btnActivate).performClick();
		assertEquals("Paine trip", app.getActiveRoute().routeName);
		assertTrue(details.isFinishing());

		// A fresh details screen from the same intent, because the first one is finishing.
		Activity again = Robolectric.buildActivity(RouteDetailsActivity.class, open).setup().get();
		again.findViewById(R.id.btnDelete).performClick();
		TestHost.settle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
		assertEquals("Route Deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(again.isFinishing());
		// Deleting the only saved route empties the table.
		assertEquals(0, count());
	}
}
