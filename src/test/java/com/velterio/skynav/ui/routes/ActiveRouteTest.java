/*
 * Checks the phone's active route panel against the app's active route and the serialized route
 * file. sampleRoute builds KSEA, the SEA VORTAC and KPAE, and the tablet and altitude optimizer
 * tests share it. fix feeds a GPS location to the Application, while row, contextItem and touch
 * act on the list as a user would. Each test sets the active route, opens ActiveRouteActivity and
 * edits through context menus, touch gestures or menu items. It then checks the route, the file
 * under externalDir, the saved routes or the activity started next. Edits are read back from the
 * file right away, with no save step.
 */
package com.velterio.skynav.ui.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.data.RouteData;
import com.velterio.skynav.entities.Route;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * The active route panel as the map opens it on a phone (ActiveRouteActivity with
 * ActiveRouteFragmentV2).
 */
@RunWith(AppTestRunner.class)
public class ActiveRouteTest {

	static Route sampleRoute() throws Exception {
		Route route = new Route();
		route.addWaypoint(new AirportData().lookupAirport("KSEA", "SEA"));
		route.addWaypoint(new NavaidData().lookupNavaid("SEATTLE", "SEA", "VORTAC"));
		route.addWaypoint(new AirportData().lookupAirport("KPAE", "PAE"));
		return route;
	}

	/** A GPS fix as the location service hands it to the app. */
	static void fix(double lat, double lon, float speed) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setBearing(0);
		l.setTime(System.currentTimeMillis());
		// The fix goes straight to the Application's listener method, so no location service is
		// involved.
		Application.getInstance().onLocationChanged(l);
	}

	static String row(ListView list, int position, int id) {
		// Asking the adapter for a new row view, with no view to reuse, binds the row whether or
		// not it is on screen.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void contextItem(ListView list, int position, String title) {
		ShadowLooper.idleMainLooper();
		// getChildAt counts only visible children, so the adapter position is shifted by the first
		// visible one. Idling the main looper first lets pending layout run.
		TestHost.pickContextItem(list.getChildAt(position - list.getFirstVisiblePosition()), title);
	}

	@Test
	public void panelShowsLegsAndKeepsEditsInRouteFile() throws Exception {
		Application app = TestHost.signedIn(true);
		app.setActiveRoute(sampleRoute());
		fix(47.40, -122.31, 60f);

		Activity activity = Robolectric.buildActivity(ActiveRouteActivity.class).setup().get();
		TestHost.settle(300);
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("KSEA", row(list, 0, R.id.lblWaypoint));
		// The first row has no leg leading to it, so its course shows "---".
		assertEquals("---", row(list, 0, R.id.lblCourse));
		assertEquals("SEA", row(list, 1, R.id.lblWaypoint));
		assertEquals("0.8", row(list, 1, R.id.lblDistance));
		assertTrue(row(list, 2, R.id.lblEta).matches("\\d\\d:\\d\\d"));
		assertEquals("29.1nm", ((TextView) activity.findViewById(R.id.lblTotalDistance)).getText().toString());

		// Deleting SEA leaves KSEA and KPAE, and reversing then makes KPAE the first waypoint.
		contextItem(list, 1, "Delete Waypoint");
		assertEquals(2, app.getActiveRoute().getWaypointCount());

		Shadows.shadowOf(activity).clickMenuItem(R.id.mnuReverseRoute);
		assertEquals("KPAE", app.getActiveRoute().getFromIdent());

		// The route file already holds both edits, although nothing was saved.
		Route saved = readRouteFile(app);
		assertEquals(2, saved.getWaypointCount());
		assertNotNull(saved.getNextWaypoint());
	}

	static void touch(View view, int action, float x, float y, long downTime, long time) {
		// Each event carries the gesture's down time and its own time, so the list can tell a slow
		// drag from a fast fling.
		MotionEvent ev = MotionEvent.obtain(downTime, time, action, x, y, 0);
		view.dispatchTouchEvent(ev);
		ev.recycle();
	}

	@Test
	public void rowsAreDraggedByTheirHandleAndFlungAwayAndTheRouteIsSaved() throws Exception {
		Application app = TestHost.signedIn(true);
		app.setActiveRoute(sampleRoute());
		Activity activity = Robolectric.buildActivity(ActiveRouteActivity.class).setup().get();
		TestHost.settle(300);
		ListView list = (ListView) activity.findViewById(android.R.id.list);

		// Drag KSEA by its left edge down onto the last row.
		View first = list.getChildAt(0);
		View last = list.getChildAt(2);
		long t = SystemClock.uptimeMillis();
		// x = 5 puts the touch on the rows' left edge, where the drag handle is. The move and the
		// up come 200 and 400 ms later at the middle of the last row.
		touch(list, MotionEvent.ACTION_DOWN, 5, first.getTop() + first.getHeight() / 2, t, t);
		touch(list, MotionEvent.ACTION_MOVE, 5, last.getTop() + last.getHeight() / 2, t, t + 200);
		touch(list, MotionEvent.ACTION_UP, 5, last.getTop() + last.getHeight() / 2, t, t + 400);
		// Moving KSEA from first to last gives SEA, KPAE, KSEA.
		assertEquals("SEA", app.getActiveRoute().getFromIdent());
		assertEquals("KSEA", app.getActiveRoute().getToIdent());
		// The leg starts again at the new first waypoint.
		assertEquals(app.getActiveRoute().waypoints.get(1), app.getActiveRoute().getNextWaypoint());

		// Fling the middle row (KPAE) off to the right.
		TestHost.settle(300);
		View middle = list.getChildAt(1);
		float y = middle.getTop() + middle.getHeight() / 2;
		t = SystemClock.uptimeMillis();
		// The swipe crosses from a third of the width to the right edge within 30 ms, a fling
		// rather than a drag, so the row is removed.
		touch(list, MotionEvent.ACTION_DOWN, list.getWidth() / 3, y, t, t);
		touch(list, MotionEvent.ACTION_MOVE, list.getWidth() / 2, y, t, t + 10);
		touch(list, MotionEvent.ACTION_MOVE, list.getWidth() * 3 / 4, y, t, t + 20);
		touch(list, MotionEvent.ACTION_UP, list.getWidth() - 2, y, t, t + 30);
		assertEquals(2, app.getActiveRoute().getWaypointCount());
		assertEquals("KSEA", app.getActiveRoute().getToIdent());
		assertEquals(2, readRouteFile(app).getWaypointCount());

		Shadows.shadowOf(activity).clickMenuItem(R.id.mnuSaveRoute);
		assertEquals("Route Saved", ShadowToast.getTextOfLatestToast());
		RouteData routes = new RouteData();
		routes.openDatabase();
		Cursor c = routes.getAllRoutes();
		assertTrue(c.moveToFirst());
		// Columns 2 and 3 of the saved routes cursor hold the first and last idents, here SEA and
		// KSEA.
		assertEquals("SEA", c.getString(2));
		assertEquals("KSEA", c.getString(3));
		c.close();
		routes.close();

		Shadows.shadowOf(activity).clickMenuItem(R.id.mnuLoadRoute);
		assertEquals(ListRoutesTabActivity.class.getName(),
				Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void directToAndActivateLegMoveTheActiveLegAndTheRouteIsHandedToFiling() throws Exception {
		Application app = TestHost.signedIn(true);
		app.setActiveRoute(sampleRoute());
		Activity activity = Robolectric.buildActivity(ActiveRouteActivity.class).setup().get();
		TestHost.settle(300);
		ListView list = (ListView) activity.findViewById(android.R.id.list);

		// Direct to KPAE from where the aircraft is: a placeholder at the last fix comes before it.
		contextItem(list, 2, "Direct To");
		Route route = app.getActiveRoute();
		// Direct To inserts a user waypoint at the last fix before KPAE and makes KPAE the next
		// waypoint. The y of its coordinates is the fix's latitude.
		assertEquals("[KSEA, SEA, USERWP, KPAE]", com.velterio.skynav.ui.waypoints.QuickPlanTest.idents(route).toString());
		assertEquals("KPAE", route.getNextWaypoint().getShortName());
		assertEquals(app.getLastLocation().latitude, route.waypoints.get(2).getCoordinates().y, 1e-6);
		assertEquals(4, readRouteFile(app).getWaypointCount());

		// Activating the leg to SEA drops the placeholder again.
		TestHost.settle(100);
		// Activating the leg to SEA removes the USERWP again. route is still the active route
		// object, so it shows the change.
		contextItem(list, 1, "Activate Leg");
		assertEquals("[KSEA, SEA, KPAE]", com.velterio.skynav.ui.waypoints.QuickPlanTest.idents(route).toString());
		assertEquals("SEA", route.getNextWaypoint().getShortName());

		Shadows.shadowOf(activity).clickMenuItem(R.id.mnuFile);
		android.content.Intent file = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(com.velterio.skynav.ui.duats.FileAndBriefActivity.class.getName(), file.getComponent().getClassName());
		// Both the File item and the web filing item hand over the active route through the
		// boolean extra.
		assertTrue(file.getBooleanExtra("useActiveRoute", false));
		Shadows.shadowOf(activity).clickMenuItem(R.id.mnuFileAFSS);
		assertTrue(Shadows.shadowOf(activity).getNextStartedActivity().getBooleanExtra("useActiveRoute", false));

		// A route of one waypoint is not handed to web filing.
		Shadows.shadowOf(activity).clickMenuItem(R.id.mnuNewRoute);
		// New Route leaves an empty active route. Adding KSEA gives a one-waypoint route, and web
		// filing then gets no useActiveRoute extra.
		app.getActiveRoute().addWaypoint(route.waypoints.get(0));
		Shadows.shadowOf(activity).clickMenuItem(R.id.mnuFileAFSS);
		assertTrue(!Shadows.shadowOf(activity).getNextStartedActivity().hasExtra("useActiveRoute"));
	}

	static Route readRouteFile(Application app) throws Exception {
		// The panel keeps the active route as a Java-serialized Route in route.obj under
		// externalDir.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(app.externalDir + "/route.obj"));
		Route saved = (Route) in.readObject();
		in.close();
		return saved;
	}
}
