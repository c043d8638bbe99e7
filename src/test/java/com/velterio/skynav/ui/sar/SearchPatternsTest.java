/*
 * Tests the search-pattern fragments by hosting each in a bare activity, filling its fields,
 * pressing its add button and measuring the active route it produced. leg turns two route points
 * into Locations and compares their distance in NM and their initial bearing with expected values.
 * The tests therefore check geometry rather than exact coordinates. The creeping line test also
 * follows the started map intent into MapActivity, steps its frames and reads the drawn labels,
 * then hosts the fragment again to see its inputs restored. The last test shows that an
 * out-of-range radius stops before the route or the map is touched.
 */
package com.velterio.skynav.ui.sar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.view.View.MeasureSpec;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.MapActivity;
import com.velterio.skynav.ui.map.MapHost;
import com.velterio.skynav.ui.map.MapView2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The search-and-rescue patterns. No screen of the app hosts their fragments (nothing names them);
 * they are framework fragments that open the map with ACTION_MOVE_TO when done, so each is shown
 * here in a plain activity of its own, the host they imply.
 */
@RunWith(AppTestRunner.class)
public class SearchPatternsTest {

	/**
	 * Adds the fragment to the activity's content view and runs the transaction at once, so
	 * getView is non-null when this returns. Without executePendingTransactions the commit would
	 * still be queued.
	 */
	private static Activity host(Fragment pattern) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, pattern).commit();
		activity.getFragmentManager().executePendingTransactions();
		return activity;
	}

	private static void type(Fragment pattern, int id, String text) {
		((TextView) pattern.getView().findViewById(id)).setText(text);
	}

	private static void check(Fragment pattern, int id) {
		((RadioButton) pattern.getView().findViewById(id)).setChecked(true);
	}

	private static List<String> names(Route route) {
		List<String> names = new ArrayList<String>();
		for (Waypoint w : route.getWaypoints()) {
			names.add(w.getShortName());
		}
		return names;
	}

	private static Location at(Coordinate c) {
		// The provider name plays no part here; only latitude (y) and longitude (x) feed
		// distanceTo and bearingTo.
		Location l = new Location("");
		l.setLatitude(c.y);
		l.setLongitude(c.x);
		return l;
	}

	/** Distance in NM and initial true course from one route point to another. */
	private static void leg(Route route, int from, int to, double nm, double course) {
		Location a = at(route.getWaypoints()[from].getCoordinates());
		Location b = at(route.getWaypoints()[to].getCoordinates());
		// distanceTo is in metres, so dividing by 1852 gives NM; the tolerance is 0.05 NM.
		assertEquals(from + "-" + to, nm, a.distanceTo(b) / 1852, 0.05);
		// Wraps the bearing difference into -180..180 so that headings either side of north
		// compare correctly. For 359 against 1: 358 % 360 = 358, plus 540 = 898, % 360 = 178,
		// minus 180 = -2. The added 540 also handles the negative bearings that bearingTo can
		// return.
		assertEquals(from + "-" + to, 0, ((a.bearingTo(b) - course) % 360 + 540) % 360 - 180, 1);
	}

	@Test
	public void aCreepingLineFromAPickedWaypointBecomesTheActiveRouteOnTheMap() throws Exception {
		Application app = TestHost.signedIn(true);
		CreepingLineFragment pattern = CreepingLineFragment.newInstance();
		Activity activity = host(pattern);

		// Typing three letters offers the waypoints of that name; the VOR is picked
		AutoCompleteTextView waypoint = (AutoCompleteTextView) pattern.getView().findViewById(R.id.txtWaypoint);
		waypoint.requestFocus();
		waypoint.setText("SEA");
		// Suggestions load in the background. The test waits up to five seconds for both matches
		// of SEA: the airport KSEA first, then the VOR named SEATTLE.
		assertTrue(TestHost.settleUntil(() -> waypoint.getAdapter().getCount() == 2, 5000));
		assertEquals("KSEA", ((Waypoint) waypoint.getAdapter().getItem(0)).getShortName());
		assertEquals("SEATTLE", ((Waypoint) waypoint.getAdapter().getItem(1)).getName());
		// Android shows the new suggestions in a drop-down over the visible window and lays it
		// out; Robolectric keeps the window hidden and unlaid, so the host does both. The second
		// row is tapped.
		waypoint.showDropDown();
		// mPopup is the private ListPopupWindow behind the drop-down. Reflection reaches its list
		// so the list can be measured, laid out and clicked; without layout, getChildAt(1) would
		// be null.
		Field popupField = AutoCompleteTextView.class.getDeclaredField("mPopup");
		popupField.setAccessible(true);
		ListView rows = ((ListPopupWindow) popupField.get(waypoint)).getListView();
		rows.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 400);
		rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
		// The VOR's position is kept to check later that the map centres on it.
		Coordinate vor = ((Waypoint) waypoint.getAdapter().getItem(1)).getCoordinates();

		type(pattern, R.id.txtInitialDtk, "90");
		type(pattern, R.id.txtLegLength, "10");
		type(pattern, R.id.txtSpacing, "2");
		type(pattern, R.id.txtNumLegs, "4");
		check(pattern, R.id.rdoRight);
		check(pattern, R.id.rdoNo);
		pattern.getView().findViewById(R.id.btnAddToRoute).performClick();

		// Half a leg out along the track, then legs back and forth stepping right
		Route route = app.getActiveRoute();
		// Four track legs (one half leg of 5 NM and three full 10 NM legs) are joined by three 2
		// NM steps, giving 4 + 3 = 7 new points after SEA.
		assertEquals("[SEA, WPT #1, WPT #2, WPT #3, WPT #4, WPT #5, WPT #6, WPT #7]", names(route).toString());
		// Right of a 090 track is 180, so every step heads south while the track legs alternate
		// between 270 and 090.
		leg(route, 0, 1, 5, 90);
		leg(route, 1, 2, 2, 180);
		leg(route, 2, 3, 10, 270);
		leg(route, 3, 4, 2, 180);
		leg(route, 4, 5, 10, 90);
		leg(route, 5, 6, 2, 180);
		leg(route, 6, 7, 10, 270);

		// The map opens on the initial waypoint
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		// When done, the fragment starts MapActivity from its host; the test then launches that
		// intent by hand.
		assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
		Activity map = Robolectric.buildActivity(MapActivity.class, next).setup().get();
		// The map moves there a moment after it opens, and glides
		TestHost.elapse(2000);
		MapView2 mapView = (MapView2) map.findViewById(R.id.mapView);
		for (int i = 0; i < 10; i++) {
			// Each MapHost.frame call draws one frame so the glide moves on. Ten frames 100 ms
			// apart bring it to within 0.001 degrees of the VOR.
			MapHost.frame(mapView);
			TestHost.elapse(100);
		}
		Coordinate centre = mapView.getMapPosition();
		assertEquals(vor.y, centre.y, 0.001);
		assertEquals(vor.x, centre.x, 0.001);
		// with the pattern drawn as the active route, each point labelled
		ShadowCanvas drawn = Shadows.shadowOf(MapHost.frame(mapView));
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			labels.append(drawn.getDrawnTextEvent(i).text).append('\n');
		}
		for (int i = 1; i <= 7; i++) {
			// The leading newline ties each name to the start of a drawn text, and the trailing
			// space keeps WPT #1 from matching the start of a longer number.
			assertTrue(labels.toString(), labels.toString().contains("\nWPT #" + i + " "));
		}

		// The inputs are kept for the next time
		CreepingLineFragment again = CreepingLineFragment.newInstance();
		host(again);
		// A new instance shows the last values, so they are kept outside the fragment instance.
		assertEquals("90", ((TextView) again.getView().findViewById(R.id.txtInitialDtk)).getText().toString());
		assertEquals("4", ((TextView) again.getView().findViewById(R.id.txtNumLegs)).getText().toString());
		assertTrue(((RadioButton) again.getView().findViewById(R.id.rdoRight)).isChecked());
	}

	@Test
	public void aCircleRingsTheWaypointAtTheRadius() throws Exception {
		Application app = TestHost.signedIn(true);
		CircleFragment pattern = CircleFragment.newInstance();
		host(pattern);
		type(pattern, R.id.txtWaypoint, "KSEA");
		type(pattern, R.id.txtRadius, "5");
		check(pattern, R.id.rdoNo);
		pattern.getView().findViewById(R.id.btnAddToRoute).performClick();

		// Under 15 NM, ten points 36 degrees apart from north round to the right, closing at END
		Route route = app.getActiveRoute();
		// A 5 NM radius is under 15 NM, which gives ten points plus an eleventh, END.
		assertEquals(11, route.getWaypointCount());
		assertEquals("END", route.getWaypoints()[10].getName());
		Location seatac = at(new AirportData().lookupAirport("KSEA", "SEA").getCoordinates());
		for (int i = 0; i < 11; i++) {
			Location p = at(route.getWaypoints()[i].getCoordinates());
			assertEquals(5, seatac.distanceTo(p) / 1852, 0.05);
			// i % 10 maps END (i = 10) back to 0, so END must lie due north like the first point
			// and close the ring. For example, i = 3 expects 108 degrees.
			assertEquals(0, ((seatac.bearingTo(p) - 36 * (i % 10)) % 360 + 540) % 360 - 180, 1);
		}
	}

	@Test
	public void anExpandingSquareGrowsEachPairOfLegs() throws Exception {
		Application app = TestHost.signedIn(true);
		ExpandingSquareFragment pattern = ExpandingSquareFragment.newInstance();
		host(pattern);
		type(pattern, R.id.txtWaypoint, "KSEA");
		type(pattern, R.id.txtInitialDtk, "0");
		type(pattern, R.id.txtSpacing, "1");
		// An odd number of legs is flown as the next even one
		type(pattern, R.id.txtNumLegs, "3");
		check(pattern, R.id.rdoRight);
		check(pattern, R.id.rdoNo);
		pattern.getView().findViewById(R.id.btnAddToRoute).performClick();

		Route route = app.getActiveRoute();
		// Three legs become four, of 1, 1, 2 and 2 NM, each pair one spacing longer. Turning
		// right, they run 000, 090, 180, 270.
		assertEquals("[KSEA, WPT #1, WPT #2, WPT #3, WPT #4]", names(route).toString());
		leg(route, 0, 1, 1, 0);
		leg(route, 1, 2, 1, 90);
		leg(route, 2, 3, 2, 180);
		leg(route, 3, 4, 2, 270);
	}

	@Test
	public void parallelTracksStepToTheChosenSide() throws Exception {
		Application app = TestHost.signedIn(true);
		ParallelFragment pattern = ParallelFragment.newInstance();
		host(pattern);
		type(pattern, R.id.txtWaypoint, "KSEA");
		type(pattern, R.id.txtInitialDtk, "0");
		type(pattern, R.id.txtLegLength, "10");
		type(pattern, R.id.txtSpacing, "2");
		type(pattern, R.id.txtNumLegs, "3");
		check(pattern, R.id.rdoLeft);
		check(pattern, R.id.rdoNo);
		pattern.getView().findViewById(R.id.btnAddToRoute).performClick();

		Route route = app.getActiveRoute();
		// Three 10 NM tracks and two 2 NM steps give five points after KSEA. Left of north is 270,
		// and the tracks alternate between 000 and 180.
		assertEquals("[KSEA, WPT #1, WPT #2, WPT #3, WPT #4, WPT #5]", names(route).toString());
		leg(route, 0, 1, 10, 0);
		leg(route, 1, 2, 2, 270);
		leg(route, 2, 3, 10, 180);
		leg(route, 3, 4, 2, 270);
		leg(route, 4, 5, 10, 0);
	}

	@Test
	public void aSectorSearchPassesTheTargetThreeTimes() throws Exception {
		Application app = TestHost.signedIn(true);
		SectorSearchFragment pattern = SectorSearchFragment.newInstance();
		host(pattern);
		// The waypoint field also accepts a coordinate in this form, and the first route point is
		// then named INITIAL.
		type(pattern, R.id.txtWaypoint, "47.5N/122.3W");
		type(pattern, R.id.txtInitialDtk, "0");
		type(pattern, R.id.txtLegLength, "2");
		check(pattern, R.id.rdoRight);
		check(pattern, R.id.rdoNo);
		pattern.getView().findViewById(R.id.btnAddToRoute).performClick();

		Route route = app.getActiveRoute();
		assertEquals("[INITIAL, TURN #1, TURN #2, TARGET PASS #1, TURN #3, TURN #4, TARGET PASS #2, TURN #5, TURN #6, "
				+ "TARGET PASS #3]", names(route).toString());
		// Three triangles of 2 NM sides, 120 degrees apart, each closing over the target
		for (int t = 0; t < 3; t++) {
			// Triangle t spans points 3t to 3t+3, starting where the previous one closed. For t =
			// 1 that is points 3 to 6 with courses 240, 360 and 480; leg's wrap-around checks 480
			// as 120.
			int start = t * 3;
			leg(route, start, start + 1, 2, t * 240);
			leg(route, start + 1, start + 2, 2, t * 240 + 120);
			leg(route, start + 2, start + 3, 2, t * 240 + 240);
		}
	}

	@Test
	public void aRadiusOutOfRangeLeavesTheRoute() throws Exception {
		Application app = TestHost.signedIn(true);
		CircleFragment pattern = CircleFragment.newInstance();
		Activity activity = host(pattern);
		type(pattern, R.id.txtWaypoint, "KSEA");
		type(pattern, R.id.txtRadius, "31");
		pattern.getView().findViewById(R.id.btnAddToRoute).performClick();
		// 31 NM is over the 30 NM limit, so nothing is added to the route and no map is started.
		assertEquals("Radius must be less than 30nm", ShadowToast.getTextOfLatestToast());
		assertEquals(0, app.getActiveRoute().getWaypointCount());
		assertEquals(null, Shadows.shadowOf(activity).getNextStartedActivity());
	}
}
