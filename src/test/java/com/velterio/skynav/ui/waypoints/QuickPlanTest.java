/*
 * Exercises quick planning, where a line of idents is parsed into the active route. This is tested
 * both in the dialog opened from the active route panel and in QuickPlanActivity started for an
 * insert. Parsing runs off the main thread, so after each OK the tests poll with TestHost.settle
 * until the dialog closes or the screen finishes. When an ident is ambiguous they use awaitDialog
 * and choose to answer the choice list. idents() turns a route into its short names in order;
 * every assertion compares that form, and WaypointInfoTest reuses it.
 */
package com.velterio.skynav.ui.waypoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.routes.ActiveRouteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick plan: a route typed as text, in the dialog of the active route panel and on its own screen.
 */
@RunWith(AppTestRunner.class)
public class QuickPlanTest {

	public static List<String> idents(Route route) {
		List<String> names = new ArrayList<String>();
		for (Waypoint w : route.waypoints) {
			names.add(w.getShortName());
		}
		return names;
	}

	/** Waits for the worker thread until a dialog other than the given one shows. */
	static Dialog awaitDialog(Dialog previous) throws InterruptedException {
		// Polls up to 100 times with settle(50) between tries. A dialog counts only if it is not
		// the one passed in, is an AlertDialog with a list view, and is showing, so the plan
		// dialog itself or a plain message never matches.
		for (int i = 0; i < 100; i++) {
			TestHost.settle(50);
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != previous && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null && d.isShowing()) {
				return d;
			}
		}
		throw new AssertionError("no choice dialog");
	}

	/**
	 * Clicks the first row whose text starts with the given prefix, passing the position as the
	 * item id as well; no match throws, so a missing choice fails the test.
	 */
	static void choose(Dialog choice, String startsWith) {
		ListView items = ((AlertDialog) choice).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().startsWith(startsWith)) {
				items.performItemClick(items.getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError("no choice " + startsWith);
	}

	@Test
	public void typedRouteReplacesTheActiveRoute() throws Exception {
		Application app = TestHost.signedIn(true);
		// With awyBendsOnly off, airway V23 expands into every fix between OLM and PAE, which the
		// expected list depends on.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("awyBendsOnly", false).commit();
		Activity panel = Robolectric.buildActivity(ActiveRouteActivity.class).setup().get();
		TestHost.settle(200);

		panel.findViewById(R.id.btnQuickPlan).performClick();
		TestHost.settle(200);
		Dialog plan = ShadowDialog.getLatestDialog();
		((EditText) plan.findViewById(R.id.txtFltPln)).setText("kbfi PAE180010 47.5N/122.0W OLM V23 PAE");
		// The line mixes an airport typed in lowercase, a radial and distance fix off PAE, a
		// lat/lon point, a navaid, an airway and the airway's end point.
		plan.findViewById(R.id.btnOK).performClick();

		// PAE names both the airport's location id and the VOR.
		Dialog choice = awaitDialog(plan);
		assertEquals("Select One (PAE)", Shadows.shadowOf(choice).getTitle().toString());
		// Choosing the VOR row makes the final PAE a Navaid rather than the airport, as checked at
		// index 7.
		choose(choice, "PAINE - VOR");
		for (int i = 0; i < 100 && plan.isShowing(); i++) {
			TestHost.settle(50);
		}

		Route route = app.getActiveRoute();
		// V23 from OLM to PAE expands to SUMMA, SEA and ALKIA, giving eight waypoints in all.
		assertEquals("[KBFI, PAE180010, 47.5N/122.0W, OLM, SUMMA, SEA, ALKIA, PAE]", idents(route).toString());
		// For index 1: 10 nm is about 10/60 = 0.167° of latitude, and the 180 radial with 15.5°
		// east variation keeps cos(15.5°) ≈ 0.964 of that southward, about 0.161°. From PAE's
		// latitude near 47.92, that puts the fix near 47.76.
		assertTrue(route.waypoints.get(7) instanceof Navaid);
		// 10 nm on the 180 radial of PAE (variation 15.5 E): about 47.75 N.
		assertEquals(47.757, route.waypoints.get(1).getCoordinates().y, 0.01);
		assertEquals(47.5, route.waypoints.get(2).getCoordinates().y, 1e-9);
		assertEquals(-122.0, route.waypoints.get(2).getCoordinates().x, 1e-9);
		assertTrue(!plan.isShowing());
		ListView list = (ListView) panel.findViewById(android.R.id.list);
		// The panel's list shows one row per waypoint of the active route, eight here.
		assertEquals(8, list.getAdapter().getCount());
	}

	@Test
	public void airwayKeepsOnlyItsBendsByDefault() throws Exception {
		Application app = TestHost.signedIn(true);
		Activity panel = Robolectric.buildActivity(ActiveRouteActivity.class).setup().get();
		panel.findViewById(R.id.btnQuickPlan).performClick();
		TestHost.settle(200);
		Dialog plan = ShadowDialog.getLatestDialog();
		((EditText) plan.findViewById(R.id.txtFltPln)).setText("OLM V23 KPAE");
		// awyBendsOnly is left at its default here, which keeps only the points where the airway
		// turns. The ends stay, and fewer than five names shows the intermediate fixes were
		// dropped.
		plan.findViewById(R.id.btnOK).performClick();
		for (int i = 0; i < 100 && plan.isShowing(); i++) {
			TestHost.settle(50);
		}
		List<String> names = idents(app.getActiveRoute());
		assertEquals("OLM", names.get(0));
		assertEquals("KPAE", names.get(names.size() - 1));
		assertTrue(names.toString(), names.size() < 5);
	}

	@Test
	public void oneIdentFliesThereFromHereAndHelpShowsTheRoutingPage() throws Exception {
		Application app = TestHost.signedIn(true);
		Activity panel = Robolectric.buildActivity(ActiveRouteActivity.class).setup().get();
		panel.findViewById(R.id.btnQuickPlan).performClick();
		TestHost.settle(200);
		Dialog plan = ShadowDialog.getLatestDialog();

		// Help opens a second dialog whose web view loads the bundled routing help page; its OK
		// closes it before the plan is typed.
		plan.findViewById(R.id.btnHelp).performClick();
		TestHost.settle(200);
		Dialog help = ShadowDialog.getLatestDialog();
		WebView page = (WebView) help.findViewById(R.id.webView);
		assertEquals("file:///android_asset/routing_help.htm", Shadows.shadowOf(page).getLastLoadedUrl());
		help.findViewById(R.id.btnOK).performClick();
		TestHost.settle(100);
		assertTrue(!help.isShowing());

		((EditText) plan.findViewById(R.id.txtFltPln)).setText("KRNT");
		// A single ident gives a route from the current position, named USERWP, to that ident. The
		// first waypoint's latitude equals the app's last known location.
		plan.findViewById(R.id.btnOK).performClick();
		for (int i = 0; i < 100 && plan.isShowing(); i++) {
			TestHost.settle(50);
		}
		assertEquals("[USERWP, KRNT]", idents(app.getActiveRoute()).toString());
		assertEquals(app.getLastLocation().latitude, app.getActiveRoute().waypoints.get(0).getCoordinates().y, 1e-6);
	}

	@Test
	public void waypointsAreInsertedAfterTheChosenRow() throws Exception {
		Application app = TestHost.signedIn(true);
		Route route = new Route();
		route.addWaypoint(new com.velterio.skynav.data.AirportData().lookupAirport("KSEA", "SEA"));
		route.addWaypoint(new com.velterio.skynav.data.AirportData().lookupAirport("KPAE", "PAE"));
		app.setActiveRoute(route);
		Activity panel = Robolectric.buildActivity(ActiveRouteActivity.class).setup().get();
		TestHost.settle(200);
		ListView list = (ListView) panel.findViewById(android.R.id.list);
		// Row 0 is KSEA, so the started intent carries insertAfter 0, and the typed waypoints land
		// between KSEA and KPAE.
		TestHost.pickContextItem(list.getChildAt(0), "Insert Waypoint(s) After");

		Intent insert = Shadows.shadowOf(panel).getNextStartedActivity();
		assertEquals(0, insert.getIntExtra("insertAfter", -1));
		Activity quickPlan = Robolectric.buildActivity(QuickPlanActivity.class, insert).setup().get();
		// On this screen the help link starts QuickPlanHelpActivity instead of showing the
		// dialog's web view.
		quickPlan.findViewById(R.id.txtViewHelp).performClick();
		assertEquals(QuickPlanHelpActivity.class.getName(),
				Shadows.shadowOf(quickPlan).getNextStartedActivity().getComponent().getClassName());

		((EditText) quickPlan.findViewById(R.id.txtFltPln)).setText("KBFI ALKIA");
		quickPlan.findViewById(R.id.btnOK).performClick();
		// This screen finishes rather than closing a dialog, so the loop waits on isFinishing.
		for (int i = 0; i < 100 && !quickPlan.isFinishing(); i++) {
			TestHost.settle(50);
		}
		assertTrue(quickPlan.isFinishing());
		assertEquals("[KSEA, KBFI, ALKIA, KPAE]", idents(app.getActiveRoute()).toString());
	}
}
