/*
 * Starts MainActivity through Robolectric with different intents and checks its start-up gates and
 * file imports. The licence answer is stored in the eula preferences, so that test clears them and
 * then opens the screen three times. The disclaimer buttons either finish the screen alone or
 * finish it and start the map. The import tests write a GPX or OpenAir file to the external
 * directory and open it with a VIEW intent. They then accept the disclaimer and check the toast,
 * the stored result and the map.
 */
package com.velterio.skynav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.velterio.skynav.data.RouteData;
import com.velterio.skynav.data.UserData;
import com.velterio.skynav.ui.map.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The screen after sign-in: the licence agreement, the disclaimer's Accept and Refuse, and the
 * files that other apps open with the app.
 */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

	/**
	 * One route of two named points, so the import should give one route with two waypoints.
	 */
	private static final String GPX = "<?xml version=\"1.0\"?>\n"
			+ "<gpx version=\"1.1\" creator=\"test\"><rte><name>Boeing Field hop</name>\n"
			+ "<rtept lat=\"47.4490\" lon=\"-122.3093\"><name>KSEA</name></rtept>\n"
			+ "<rtept lat=\"47.5300\" lon=\"-122.3020\"><name>KBFI</name></rtept>\n"
			+ "</rte></gpx>\n";

	/**
	 * One restricted airspace with three points; its AN line supplies the name the user airspace
	 * list should show.
	 */
	private static final String OPENAIR = "AC R\nAN LAKE TEST AREA\nAL SFC\nAH 3500 MSL\n"
			+ "DP 47:36:00 N 122:10:00 W\nDP 47:36:00 N 122:00:00 W\nDP 47:30:00 N 122:00:00 W\n";

	/** The screen as Android starts it with the given intent, once its start-up check is done. */
	private static Activity open(Intent intent) throws Exception {
		// setup runs create, start and resume; TestHost.settle then runs 500 so that the start-up
		// check completes before the caller looks.
		Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TestHost.settle(500);
		return main;
	}

	private static Intent view(Uri uri) {
		// An explicit intent to MainActivity carrying the file URI, as if another app had opened
		// the file with it.
		return new Intent(Intent.ACTION_VIEW, uri, Application.getInstance(), MainActivity.class);
	}

	@Test
	public void theLicenceIsShownUntilAccepted() throws Exception {
		Application app = TestHost.signedIn(true);
		SharedPreferences eula = app.getSharedPreferences("eula", Context.MODE_PRIVATE);
		// Cleared so the licence shows regardless of what an earlier test stored.
		eula.edit().clear().commit();

		// Refusing closes the app
		Activity main = open(new Intent());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.eula_title), Shadows.shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestHost.settle(0);
		assertTrue(main.isFinishing());
		// Refusing must not store an acceptance.
		assertFalse(eula.getBoolean("eula.accepted", false));

		// Backing out of it too
		main = open(new Intent());
		// Cancelling the dialog is treated like refusing.
		ShadowDialog.getLatestDialog().cancel();
		TestHost.settle(0);
		assertTrue(main.isFinishing());

		// Accepting is remembered
		main = open(new Intent());
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.settle(0);
		assertFalse(main.isFinishing());
		assertTrue(eula.getBoolean("eula.accepted", false));
		main = open(new Intent());
		// Once accepted, a fresh start leaves no licence dialog showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void theDisclaimerIsAcceptedOrRefused() throws Exception {
		TestHost.signedIn(true);
		Activity main = open(new Intent());
		main.findViewById(R.id.btnRefuse).performClick();
		assertTrue(main.isFinishing());
		// Refuse finishes the screen without starting anything.
		assertNull(TestHost.nextStarted(main));

		main = open(new Intent());
		main.findViewById(R.id.btnAccept).performClick();
		assertTrue(main.isFinishing());
		assertEquals(MapActivity.class.getName(), TestHost.nextStarted(main));
	}

	@Test
	public void aGpxRouteIsImportedAndMadeActive() throws Exception {
		Application app = TestHost.signedIn(true);
		File gpx = new File(app.externalDir, "Boeing hop.gpx");
		Files.write(gpx.toPath(), GPX.getBytes(StandardCharsets.UTF_8));
		Intent intent = view(Uri.fromFile(gpx));
		// A plain VIEW of a .gpx file resolves to MainActivity, so other apps can open such files
		// with it.
		assertEquals(MainActivity.class.getName(),
				app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx)), 0).activityInfo.name);

		Activity main = open(intent);
		main.findViewById(R.id.btnAccept).performClick();
		// The import only happens after Accept; 1500 of settle time lets it finish before the
		// toast is read.
		TestHost.settle(1500);
		assertEquals("Imported 1 route(s)", ShadowToast.getTextOfLatestToast());
		assertEquals("Boeing Field hop", app.getActiveRoute().routeName);
		assertEquals(2, app.getActiveRoute().getWaypointCount());
		// The route is read back from the route database, not only from the active route in
		// memory.
		RouteData routes = new RouteData();
		routes.openDatabase();
		Cursor c = routes.getAllRoutes();
		assertTrue(c.moveToFirst());
		assertEquals("Boeing Field hop", c.getString(c.getColumnIndexOrThrow("route_name")));
		c.close();
		routes.close();
		assertEquals(MapActivity.class.getName(), TestHost.nextStarted(main));
	}

	@Test
	public void anOpenAirFileIsImportedIntoUserAirspace() throws Exception {
		Application app = TestHost.signedIn(true);
		File air = new File(app.externalDir, "lake.air");
		Files.write(air.toPath(), OPENAIR.getBytes(StandardCharsets.US_ASCII));
		Activity main = open(view(Uri.fromFile(air)));
		main.findViewById(R.id.btnAccept).performClick();
		TestHost.settle(1500);
		assertEquals("Imported 1 airspaces", ShadowToast.getTextOfLatestToast());
		// The name comes from the file's AN line.
		assertEquals("LAKE TEST AREA", new UserData().getAllAirspace().get(0).name);
		assertEquals(MapActivity.class.getName(), TestHost.nextStarted(main));
	}
}
