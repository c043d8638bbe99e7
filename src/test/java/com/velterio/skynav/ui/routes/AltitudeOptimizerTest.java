/*
 * Opens the altitude optimizer with the intent the active route panel's button started. It fills
 * in cruise speed, fuel rate and departure time, asks for winds aloft and waits for the altitude
 * table. It then picks a row and checks the values written back to the app's active route. Each
 * table row carries its WindsAloft in its tag, which the test reads to compare headwinds. The
 * second test covers the guard that closes the optimizer when the route has fewer than two
 * waypoints.
 */
package com.velterio.skynav.ui.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.WindsAloft;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The altitude optimizer: winds along the active route at each cruise altitude, from the winds
 * service (its stand-in computes them from a small wind field).
 */
@RunWith(AppTestRunner.class)
public class AltitudeOptimizerTest {

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void bestAltitudeIsChosenAndWrittenToTheActiveRoute() throws Exception {
		Application app = TestHost.signedIn(true);
		app.setActiveRoute(ActiveRouteTest.sampleRoute());
		Activity panel = Robolectric.buildActivity(ActiveRouteActivity.class).setup().get();
		panel.findViewById(R.id.btnAltOptimizer).performClick();
		// The optimizer is built from the intent the panel's button started, so it gets the same
		// extras the app would pass.
		ActivityController<AltitudeOptimizerActivity> controller = Robolectric.buildActivity(AltitudeOptimizerActivity.class,
				org.robolectric.Shadows.shadowOf(panel).getNextStartedActivity()).setup();
		AltitudeOptimizerActivity optimizer = controller.get();
		TestHost.settle(300);

		// Without a departure time there is nothing to ask for.
		optimizer.findViewById(R.id.lblWindsAloftTitle).performClick();
		assertEquals("Set cruise parameters first", ShadowToast.getTextOfLatestToast());

		((EditText) optimizer.findViewById(R.id.txtCruiseSpeed)).setText("110");
		((EditText) optimizer.findViewById(R.id.txtFuelRate)).setText("9.5");
		optimizer.findViewById(R.id.btnPickTime).performClick();
		TestHost.settle(200);
		AlertDialog picker = (AlertDialog) ((DialogFragment) optimizer.getFragmentManager().findFragmentByTag("tp")).getDialog();
		// Accepting the time picker as it opens sets a departure time. The button then shows it as
		// month/day and hours:minutes.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.settle(50);
		assertTrue(text(optimizer.getWindow().getDecorView(), R.id.btnPickTime), text(optimizer.getWindow().getDecorView(), R.id.btnPickTime).matches("\\d+/\\d+ \\d\\d:\\d\\d"));

		optimizer.findViewById(R.id.lblWindsAloftTitle).performClick();
		TableLayout table = (TableLayout) optimizer.findViewById(R.id.tblLayout);
		// The table is polled up to 100 times, 50 ms apart (5 s in all), until rows appear, since
		// the winds arrive later.
		for (int i = 0; i < 100 && table.getChildCount() == 0; i++) {
			TestHost.settle(50);
		}
		// VFR from 3,000 to 10,500 ft: 3,500, 4,500 ... 10,500.
		assertEquals(8, table.getChildCount());
		assertEquals("3,500'", text(table.getChildAt(0), R.id.lblAltitude));
		assertEquals("10,500'", text(table.getChildAt(7), R.id.lblAltitude));
		assertEquals(View.VISIBLE, optimizer.findViewById(R.id.llWindsAloft).getVisibility());

		// The route runs north; low down the wind blows from the south-south-west and veers west
		// with height: the lowest altitude has the strongest tailwind and is selected.
		for (int i = 1; i < table.getChildCount(); i++) {
			// Headwind is negative for a tailwind, so the row with the smallest value has the best
			// wind. Row 0 is checked against every other row.
			assertTrue(((WindsAloft) table.getChildAt(0).getTag()).Headwind < ((WindsAloft) table.getChildAt(i).getTag()).Headwind);
		}
		View screen = optimizer.getWindow().getDecorView();
		assertEquals("3,500'", text(screen, R.id.lblSelectedAltitude));
		assertTrue(text(screen, R.id.lblSelectedAltitudeDetails), text(screen, R.id.lblSelectedAltitudeDetails).contains("kt tailwind"));
		// The table prints a tailwind as a negative headwind, hence the leading minus.
		assertTrue(text(table.getChildAt(0), R.id.lblHeadTailwind).startsWith("-"));
		assertTrue(text(screen, R.id.lblUpdateDate).startsWith("(Forecast updated "));

		// The user prefers the highest altitude, and leaves.
		((TableRow) table.getChildAt(7)).performClick();
		assertEquals("10,500'", text(screen, R.id.lblSelectedAltitude));
		WindsAloft chosen = (WindsAloft) table.getChildAt(7).getTag();
		// Tapping the selected panel finishes the optimizer, and the activity is paused before the
		// route is read.
		optimizer.findViewById(R.id.llSelected).performClick();
		assertTrue(optimizer.isFinishing());
		controller.pause();

		Route route = app.getActiveRoute();
		// Values are stored in SI units: 10,500 ft × 0.3048 = 3,200.4 m and 110 kt × 0.5144445 ≈
		// 56.59 m/s. The fuel rate is kept as typed.
		assertEquals(10500 * 0.3048, route.cruiseAltitude, 0.01);
		assertEquals(110 * 0.5144445, route.cruiseSpeed, 0.01);
		assertEquals(9.5f, route.fuelRateGph, 0.001);
		assertEquals(chosen.Headwind, route.estimatedHeadwind, 1e-6);
		assertTrue(route.departureTime > 0);
	}

	@Test
	public void aRouteOfOneWaypointHasNothingToOptimize() throws Exception {
		Application app = TestHost.signedIn(true);
		Route route = new Route();
		route.addWaypoint(ActiveRouteTest.sampleRoute().waypoints.get(0));
		app.setActiveRoute(route);
		Activity optimizer = Robolectric.buildActivity(AltitudeOptimizerActivity.class).setup().get();
		// With one waypoint the optimizer closes during setup and says why in a toast.
		assertTrue(optimizer.isFinishing());
		assertEquals("Two or more waypoints required", ShadowToast.getTextOfLatestToast());
	}
}
