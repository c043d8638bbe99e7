/*
 * Walks through importing a member route. The active-route panel's menu starts AOPARoutesActivity,
 * whose login dialog is tried first with a wrong password and then with the one in
 * AopaRouteService. After login, a route is picked from the list and imported from its details
 * dialog. The dialog helper waits until a fragment of a given class has a view and a showing
 * dialog, because these dialogs appear only after background work. The test ends by checking that
 * the import made the route active and saved it.
 */
package com.velterio.skynav.ui.routes.aopa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.ui.routes.ActiveRouteActivity;
import com.velterio.skynav.ui.routes.SavedRoutesTest;
import com.velterio.skynav.ui.waypoints.QuickPlanTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;


import standin.AopaRouteService;

/**
 * Importing a route saved in the member's route planner (the stand-in of its service).
 */
@RunWith(AppTestRunner.class)
public class AOPARoutesTest {

	/**
	 * Polls up to 100 rounds of 50 ms, settling before each look. It returns the first fragment of
	 * the type whose view exists and whose dialog is showing, and fails the test after about five
	 * seconds. Every match is cast to DialogFragment, so the type must be one.
	 */
	static <T extends Fragment> T dialog(Activity activity, Class<T> type) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			TestHost.settle(50);
			for (Fragment f : activity.getFragmentManager().getFragments()) {
				// The view is checked first, so a fragment not yet created is skipped before its
				// dialog is asked for.
				if (type.isInstance(f) && f.getView() != null && ((DialogFragment) f).getDialog().isShowing()) {
					return type.cast(f);
				}
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	@Test
	public void memberLogsInPicksASavedRouteAndImportsItAsTheActiveRoute() throws Exception {
		Application app = TestHost.signedIn(true);
		Activity panel = Robolectric.buildActivity(ActiveRouteActivity.class).setup().get();
		Shadows.shadowOf(panel).clickMenuItem(R.id.mnuImportAOPA);
		Activity aopa = TestHost.follow(panel);
		assertTrue(aopa instanceof AOPARoutesActivity);

		LoginDialogFragment login = dialog(aopa, LoginDialogFragment.class);
		((EditText) login.getView().findViewById(R.id.txtUser)).setText(AopaRouteService.MEMBER);
		((EditText) login.getView().findViewById(R.id.txtPassword)).setText("wrong");
		// The wrong password fails with a toast and leaves the dialog open so the user can try
		// again.
		login.getView().findViewById(R.id.btnLogin).performClick();
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			TestHost.settle(50);
		}
		assertEquals("Unable to log in. Check user name and password for correctness.", ShadowToast.getTextOfLatestToast());
		assertTrue(login.getDialog().isShowing());

		((EditText) login.getView().findViewById(R.id.txtPassword)).setText(AopaRouteService.PASSWORD);
		login.getView().findViewById(R.id.btnLogin).performClick();
		ListView routes = (ListView) aopa.findViewById(R.id.lvRoutes);
		// The adapter is set only once login and the route fetch finish, so a null adapter means
		// still loading. The extra settle afterwards lets the rows be laid out before getChildAt.
		for (int i = 0; i < 100 && routes.getAdapter() == null; i++) {
			TestHost.settle(50);
		}
		TestHost.settle(100);
		assertEquals(3, routes.getAdapter().getCount());
		// Sorted by name.
		assertEquals("Around the lake", ((TextView) routes.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Paine lunch", ((TextView) routes.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());

		// Taps the third row, Paine lunch, passing 2 as both position and id.
		routes.performItemClick(routes.getChildAt(2), 2, 2);
		RouteDetailsDialogFragment details = dialog(aopa, RouteDetailsDialogFragment.class);
		String shown = TestHost.texts(details.getView().findViewById(R.id.parent));
		// The dialog shows departure and destination under their labels, and the route string of
		// four idents.
		assertTrue(shown, shown.contains("Departure\nKBFI\n"));
		assertTrue(shown, shown.contains("Destination\nKPAE\n"));
		assertTrue(shown, shown.contains("KBFI ALKIA PAE KPAE"));

		((CheckBox) details.getView().findViewById(R.id.chkActiveRoute)).setChecked(true);
		details.getView().findViewById(R.id.btnImport).performClick();
		// Waits for this exact text, because the earlier login toast is still the latest one until
		// the import reports.
		for (int i = 0; i < 100 && !"Imported Paine lunch".equals(ShadowToast.getTextOfLatestToast()); i++) {
			TestHost.settle(50);
		}
		assertEquals("Imported Paine lunch", ShadowToast.getTextOfLatestToast());
		Route active = app.getActiveRoute();
		assertEquals("Paine lunch", active.routeName);
		assertEquals("[KBFI, ALKIA, PAE, KPAE]", QuickPlanTest.idents(active).toString());
		assertNotNull(active.getNextWaypoint());
		// Only the chosen route is stored, not the other two in the list.
		assertEquals(1, SavedRoutesTest.count());
	}
}
