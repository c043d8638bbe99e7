/*
 * Clicks plan menu items by key and checks the screen each one starts, then types a quick plan
 * into its dialog and checks the active route. With sign-in false, every item, quick plan and
 * search included, only toasts the expired-trial message. The airspace test follows the menu to
 * the custom airspace screen and answers its file request with an OpenAir file. It then deletes
 * one entry and later all of them, checking the list adapter and the UserData store after each
 * step.
 */
package com.velterio.skynav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.data.UserData;
import com.velterio.skynav.ui.duats.FileAndBriefActivity;
import com.velterio.skynav.ui.duats.ListAircraftActivity;
import com.velterio.skynav.ui.duats.ListPilotsActivity;
import com.velterio.skynav.ui.lmfss.WebActivity;
import com.velterio.skynav.ui.routes.ActiveRouteActivity;
import com.velterio.skynav.ui.routes.ListRoutesTabActivity;
import com.velterio.skynav.ui.waypoints.ListUserWaypointsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The plan menu that the map's drawer opens, and the custom airspace screen it leads to.
 */
@RunWith(AppTestRunner.class)
public class PlanMenuTest {

	/**
	 * A starred comment line followed by two airspaces, classes R and Q, with three points each;
	 * the import must skip the starred line and still find exactly two.
	 */
	private static final String OPENAIR =
			"* two practice areas\n"
			+ "AC R\n"
			+ "AN NORTH PRACTICE\n"
			+ "AL SFC\n"
			+ "AH 3500 MSL\n"
			+ "DP 47:36:00 N 122:10:00 W\n"
			+ "DP 47:36:00 N 122:00:00 W\n"
			+ "DP 47:30:00 N 122:00:00 W\n"
			+ "AC Q\n"
			+ "AN SOUTH PRACTICE\n"
			+ "AL 1000 MSL\n"
			+ "AH 5000 MSL\n"
			+ "DP 47:20:00 N 122:10:00 W\n"
			+ "DP 47:20:00 N 122:00:00 W\n"
			+ "DP 47:15:00 N 122:00:00 W\n";

	@Test
	public void itemsOpenTheirScreens() throws Exception {
		TestHost.signedIn(true);
		// Screens not declared in the manifest would not start
		Shadows.shadowOf(Application.getInstance()).checkActivities(true);
		PlanMenuActivity menu = Robolectric.buildActivity(PlanMenuActivity.class).setup().get();
		// Each pair holds a preference key and the name of the activity class its click must
		// start.
		String[][] items = {
				{ "routes", ListRoutesTabActivity.class.getName() },
				{ "userwp", ListUserWaypointsActivity.class.getName() },
				{ "airspace", CustomAirspaceActivity.class.getName() },
				{ "fileAndBrief", FileAndBriefActivity.class.getName() },
				{ "fileAndBriefLM", WebActivity.class.getName() },
				{ "pilots", ListPilotsActivity.class.getName() },
				{ "aircraft", ListAircraftActivity.class.getName() } };
		for (String[] item : items) {
			TestHost.click(menu, item[0]);
			// nextStarted is read after every click, so each item is matched only with the start
			// it caused.
			assertEquals(item[1], TestHost.nextStarted(menu));
		}

		// Quick plan: a typed route becomes the active one and its screen opens
		TestHost.click(menu, "quickPlan");
		// The quick plan dialog is a fragment; committing pending transactions makes it the
		// manager's first fragment.
		menu.getFragmentManager().executePendingTransactions();
		DialogFragment quickPlan = (DialogFragment) menu.getFragmentManager().getFragments().get(0);
		((EditText) quickPlan.getDialog().findViewById(R.id.txtFltPln)).setText("KSEA KRNT");
		quickPlan.getDialog().findViewById(R.id.btnOK).performClick();
		// 2000 of settle time lets the route be built before the next screen and the active route
		// are read.
		TestHost.settle(2000);
		assertEquals(ActiveRouteActivity.class.getName(), TestHost.nextStarted(menu));
		assertEquals(2, Application.getInstance().getActiveRoute().getWaypointCount());
	}

	@Test
	public void anExpiredTrialKeepsTheItemsShut() throws Exception {
		TestHost.signedIn(false);
		PlanMenuActivity menu = Robolectric.buildActivity(PlanMenuActivity.class).setup().get();
		for (String item : new String[] { "quickPlan", "routes", "userwp", "airspace", "search", "fileAndBrief",
				"fileAndBriefLM", "pilots", "aircraft" }) {
			ShadowToast.reset();
			TestHost.click(menu, item);
			assertNull(TestHost.nextStarted(menu));
			assertEquals(menu.getString(R.string.your_trial_period_has_expired), ShadowToast.getTextOfLatestToast());
		}
		// No item left a dialog fragment behind, quick plan included.
		assertEquals(0, menu.getFragmentManager().getFragments().size());
	}

	@Test
	public void customAirspaceIsImportedAndDeleted() throws Exception {
		TestHost.signedIn(true);
		PlanMenuActivity menu = Robolectric.buildActivity(PlanMenuActivity.class).setup().get();
		TestHost.click(menu, "airspace");
		Activity screen = TestHost.follow(menu);
		ListView list = (ListView) screen.findViewById(R.id.lstAirspace);
		// The list starts empty, so the counts below come only from this import.
		assertEquals(0, list.getAdapter().getCount());

		// Import: the menu asks for a file, the user picks one
		File file = new File(Application.getInstance().externalDir, "practice.air");
		Files.write(file.toPath(), OPENAIR.getBytes(StandardCharsets.US_ASCII));
		Shadows.shadowOf(screen).clickMenuItem(R.id.mnuImportAirspace);
		// The screen asks for a file with ACTION_GET_CONTENT through startActivityForResult; the
		// test answers that same request with RESULT_OK and a file URI, as a picker would.
		Intent ask = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ask.getAction());
		Shadows.shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		TestHost.settle(1500);
		assertEquals("Imported 2 airspaces", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());
		// Entries read as the name, then " - CLASS " and the class letter, in file order.
		assertTrue(list.getAdapter().getItem(0).toString().startsWith("NORTH PRACTICE - CLASS R"));

		// Tap one to delete it
		list.performItemClick(null, 0, 0);
		confirm(screen, "Delete?");
		assertEquals(1, list.getAdapter().getCount());
		// The delete must reach the store as well as the adapter, and the entry left is the second
		// one from the file.
		assertEquals(1, new UserData().getAllAirspace().size());
		assertEquals("SOUTH PRACTICE", new UserData().getAllAirspace().get(0).name);

		// Delete all from the menu
		Shadows.shadowOf(screen).clickMenuItem(R.id.mnuDeleteAllAirspace);
		confirm(screen, "Delete All?");
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, new UserData().getAllAirspace().size());
	}

	/**
	 * Answers the confirmation dialog fragment on the screen. It commits pending transactions so
	 * the dialog exists, checks the title and presses Accept. It then commits again so that
	 * whatever the answer queued is done before the caller reads the list.
	 */
	private static void confirm(Activity screen, String title) {
		screen.getFragmentManager().executePendingTransactions();
		DialogFragment dialog = (DialogFragment) screen.getFragmentManager().getFragments().get(0);
		assertEquals(title, ((TextView) dialog.getDialog().findViewById(R.id.txtTitle)).getText().toString());
		dialog.getDialog().findViewById(R.id.btnAccept).performClick();
		screen.getFragmentManager().executePendingTransactions();
	}
}
