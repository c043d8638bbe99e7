/*
 * Drives GPX import and export end to end. For import, a GPX string is written to the app's cache
 * and handed back through the content picker that the import menu item opens. The result is then
 * read from the application's active route and from the saved-routes table. The export test goes
 * the other way: it takes the file path from the toast text, checks the file, empties the route
 * and imports the file again. Both tests use pick and then settleUntilToast, in that order,
 * because an import's outcome is known only once its toast appears.
 */
package com.velterio.skynav.ui.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.UserWaypoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * GPX routes: import through the saved routes' menu and the active route's menu, export through
 * the active route's menu.
 */
@RunWith(AppTestRunner.class)
public class RouteGpxTest {

	/**
	 * Two routes. The first has four points that test matching by name and position: an airport, a
	 * point whose desc is VOR, an unknown name, and a known name at the wrong place. The second
	 * has two airports. The test expects both routes saved and the first one made active.
	 */
	private static final String GPX = "<?xml version=\"1.0\"?>\n"
			+ "<gpx version=\"1.1\" creator=\"test\"><metadata><name>two routes</name></metadata>\n"
			+ "<rte><name>Lake tour</name>\n"
			+ "<rtept lat=\"47.449\" lon=\"-122.309\"><name>KSEA</name></rtept>\n"
			+ "<rtept lat=\"47.436\" lon=\"-122.310\"><name>SEA</name><desc>VOR</desc></rtept>\n"
			+ "<rtept lat=\"47.600\" lon=\"-122.250\"><name>MERCER</name></rtept>\n"
			// KRNT is named but lies far from this point: it becomes a point of the user's own.
			+ "<rtept lat=\"47.800\" lon=\"-122.000\"><name>KRNT</name></rtept>\n"
			+ "</rte>\n"
			+ "<rte><name>Hop</name>\n"
			+ "<rtept lat=\"47.530\" lon=\"-122.302\"><name>KBFI</name></rtept>\n"
			+ "<rtept lat=\"47.906\" lon=\"-122.282\"><name>KPAE</name></rtept>\n"
			+ "</rte></gpx>\n";

	/** The user picks the file in the content picker the app opened. */
	static void pick(Activity activity, File file) {
		// getNextStartedActivity pops the intent that the menu action started. Asserting
		// GET_CONTENT makes sure the result below answers the picker request and not some other
		// activity.
		Intent request = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		// Delivers a file: URI as the picker's result, which the activity receives as the chosen
		// file.
		Shadows.shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	static void settleUntilToast() throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, and stops as soon as any toast
		// exists. A toast left over from earlier ends the wait at once, which is why the export
		// test resets toasts before it imports.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			TestHost.settle(50);
		}
	}

	@Test
	public void gpxFileGivesSavedRoutesAndTheFirstBecomesActive() throws Exception {
		Application app = TestHost.signedIn(true);
		File file = new File(app.getCacheDir(), "routes.gpx");
		Files.write(file.toPath(), GPX.getBytes(StandardCharsets.UTF_8));

		// setup() takes the activity through create, start and resume, so its options menu exists
		// for clickMenuItem.
		ActivityGroup tabs = Robolectric.buildActivity(ListRoutesTabActivity.class).setup().get();
		Shadows.shadowOf(tabs).clickMenuItem(R.id.mnuImportGpx);
		pick(tabs, file);
		settleUntilToast();
		assertEquals("Imported 2 routes", ShadowToast.getTextOfLatestToast());

		Route active = app.getActiveRoute();
		assertEquals("Lake tour", active.routeName);
		assertEquals(4, active.getWaypointCount());
		assertTrue(active.waypoints.get(0) instanceof Airport);
		assertTrue(active.waypoints.get(1) instanceof Navaid);
		assertTrue(active.waypoints.get(2) instanceof UserWaypoint);
		assertTrue(active.waypoints.get(3) instanceof UserWaypoint);
		// The point kept as a user waypoint holds the file's latitude, 47.800, and not the
		// position of the named airport. Here y is latitude.
		assertEquals(47.8, active.waypoints.get(3).getCoordinates().y, 1e-9);
		// Both routes in the file are stored, not only the active one. count() reads the routes
		// table directly.
		assertEquals(2, SavedRoutesTest.count());
	}

	@Test
	public void activeRouteIsExportedAndReadBack() throws Exception {
		Application app = TestHost.signedIn(true);
		Route route = ActiveRouteTest.sampleRoute();
		route.routeName = "North";
		app.setActiveRoute(route);
		Activity panel = Robolectric.buildActivity(ActiveRouteActivity.class).setup().get();

		Shadows.shadowOf(panel).clickMenuItem(R.id.mnuExport);
		// The toast is read straight after the click with no settling, so export finishes within
		// the click.
		String told = ShadowToast.getTextOfLatestToast().toString();
		assertTrue(told, told.startsWith("File saved to " + Environment.getExternalStorageDirectory()));
		// The path is whatever follows the fixed prefix. The name North.gpx shows that the file is
		// named after routeName.
		File exported = new File(told.substring("File saved to ".length()));
		assertEquals("North.gpx", exported.getName());
		String gpx = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.US_ASCII);
		// One of the sample route's points, written with six decimals for both latitude and
		// longitude.
		assertTrue(gpx, gpx.contains("<rtept lat=\"47.435400\" lon=\"-122.309700\">"));

		// Emptying the active route first proves that the waypoints checked after the import come
		// from the file.
		Shadows.shadowOf(panel).clickMenuItem(R.id.mnuNewRoute);
		assertEquals(0, app.getActiveRoute().getWaypointCount());

		// Clears the export toast so that settleUntilToast waits for the import's own toast.
		ShadowToast.reset();
		Shadows.shadowOf(panel).clickMenuItem(R.id.mnuImportGpx);
		pick(panel, exported);
		settleUntilToast();
		// The message uses the plural form even for a single route.
		assertEquals("Imported 1 routes", ShadowToast.getTextOfLatestToast());
		Route back = app.getActiveRoute();
		assertEquals("North", back.routeName);
		assertEquals("[KSEA, SEA, KPAE]", com.velterio.skynav.ui.waypoints.QuickPlanTest.idents(back).toString());
		// On reading back, SEA is matched to a navaid again, so the exported name and position are
		// enough to match it.
		assertTrue(back.waypoints.get(1) instanceof Navaid);
		// The panel's list is refreshed to show the three imported waypoints.
		assertEquals(3, ((android.widget.ListView) panel.findViewById(android.R.id.list)).getAdapter().getCount());
	}
}
