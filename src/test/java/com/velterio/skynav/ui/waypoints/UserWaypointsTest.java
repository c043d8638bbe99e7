/*
 * Covers the user waypoint list, the editor it opens, and GPX import and export, all checked
 * against the store read by stored(). The list starts the editor for new and existing rows. The
 * tests reach it with TestHost.follow, save or delete, then compare both the list rows and
 * UserWaypointData. Coordinates enter either as degrees and decimal minutes with hemisphere
 * buttons or as signed decimal degrees from the map's intent. They are stored as signed decimal
 * degrees, with y as latitude and x as longitude.
 */
package com.velterio.skynav.ui.waypoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.UserWaypointData;
import com.velterio.skynav.entities.UserWaypoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The user's own waypoints: the list of the Plan menu, the editor, GPX import and export.
 */
@RunWith(AppTestRunner.class)
public class UserWaypointsTest {

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Reads a view's text as a String, so fields the editor fills in by itself can be compared.
	 */
	static String field(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads through a new UserWaypointData, so assertions see what was saved rather than what a
	 * screen holds.
	 */
	static List<UserWaypoint> stored() throws Exception {
		return new UserWaypointData().getAllUserWaypoints();
	}

	@Test
	public void waypointIsCreatedEditedAndDeleted() throws Exception {
		TestHost.signedIn(true);
		ActivityController<ListUserWaypointsActivity> controller = Robolectric.buildActivity(ListUserWaypointsActivity.class).setup();
		ListUserWaypointsActivity list = controller.get();
		// The signed-in test app starts with no user waypoints, so the list is empty.
		assertEquals(0, list.getListView().getAdapter().getCount());

		Shadows.shadowOf(list).clickMenuItem(R.id.mnuNewWaypoint);
		Activity edit = TestHost.follow(list);
		assertEquals("New User Waypoint", edit.getTitle().toString());
		type(edit, R.id.txtName, "Lake Cabin");
		type(edit, R.id.txtDesc, "Dock on the east shore");
		// The input is 47° 35.50' N and 122° 5.25' W. It is stored as 47 + 35.5/60 = 47.591667 and
		// -(122 + 5.25/60) = -122.0875, with the West button making the longitude negative.
		type(edit, R.id.txtLatDeg, "47");
		type(edit, R.id.txtLatMin, "35.50");
		type(edit, R.id.txtLonDeg, "122");
		type(edit, R.id.txtLonMin, "5.25");
		((RadioButton) edit.findViewById(R.id.rdoNorth)).setChecked(true);
		((RadioButton) edit.findViewById(R.id.rdoWest)).setChecked(true);
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals("Added Waypoint", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());

		// The list is taken through stop and restart before its rows are read, and only after this
		// round trip does it show the row the editor added.
		controller.pause().stop().restart().start().resume();
		TestHost.settle(100);
		ListView rows = list.getListView();
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Lake Cabin", ((TextView) rows.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
		// Rows show minutes with three decimals and hemisphere letters instead of signs.
		assertEquals("N47° 35.500' W122° 5.250'", ((TextView) rows.getChildAt(0).findViewById(R.id.txtLatLon)).getText().toString());
		UserWaypoint saved = stored().get(0);
		assertEquals(47 + 35.5 / 60, saved.getCoordinates().y, 1e-6);
		assertEquals(-(122 + 5.25 / 60), saved.getCoordinates().x, 1e-6);

		// Clicking a row opens the editor in edit mode; the minutes field keeps the two decimals
		// it was typed with.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		edit = TestHost.follow(list);
		assertEquals("Edit User Waypoint", edit.getTitle().toString());
		assertEquals("35.50", field(edit, R.id.txtLatMin));
		type(edit, R.id.txtName, "Cabin");
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals("Waypoint Updated", ShadowToast.getTextOfLatestToast());
		assertEquals("Cabin", stored().get(0).getName());
		// The route planner finds it by its name.
		assertEquals(1, new UserWaypointData().lookupUserWaypoints("CABIN").size());

		rows.performItemClick(rows.getChildAt(0), 0, 0);
		edit = TestHost.follow(list);
		// The editor's menu item 0 asks for confirmation in a dialog, and nothing is deleted until
		// btnAccept is clicked.
		Shadows.shadowOf(edit).clickMenuItem(0);
		TestHost.settle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
		assertEquals("The waypoint has been deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		assertEquals(0, stored().size());
	}

	@Test
	public void waypointIsCreatedWhereTheMapWasPressed() throws Exception {
		Application app = TestHost.signedIn(true);
		// What the map's long-press menu sends.
		Intent fromMap = new Intent(app, EditUserWaypointActivity.class).putExtra("mode", 1).putExtra("lat", 47.25).putExtra("lon", -121.75);
		// The map's decimal degrees are split into degrees and minutes: 47.25 becomes 47° 15.00'
		// and -121.75 becomes 121° 45.00' with West checked, the sign moving to the hemisphere
		// button.
		Activity edit = Robolectric.buildActivity(EditUserWaypointActivity.class, fromMap).setup().get();
		assertEquals("47", field(edit, R.id.txtLatDeg));
		assertEquals("15.00", field(edit, R.id.txtLatMin));
		assertEquals("121", field(edit, R.id.txtLonDeg));
		assertEquals("45.00", field(edit, R.id.txtLonMin));
		assertTrue(((RadioButton) edit.findViewById(R.id.rdoWest)).isChecked());

		// Saving without a name is refused with a toast and leaves the editor open. The
		// coordinates from the intent are kept and stored unchanged once a name is typed.
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals("Enter a name for the waypoint", ShadowToast.getTextOfLatestToast());
		assertTrue(!edit.isFinishing());

		type(edit, R.id.txtName, "Ridge");
		edit.findViewById(R.id.btnSave).performClick();
		UserWaypoint saved = stored().get(0);
		assertEquals("Ridge", saved.getName());
		assertEquals(47.25, saved.getCoordinates().y, 1e-9);
		assertEquals(-121.75, saved.getCoordinates().x, 1e-9);
	}

	@Test
	public void aWaypointJustSouthWestOfZeroIsListedAsSouthAndWest() throws Exception {
		Application app = TestHost.signedIn(true);
		// Both values lie between 0 and -1, so the whole degrees are 0 and only the sign sets the
		// hemisphere. -0.25 shows as S00° 15.000' and -0.5 as W000° 30.000', with degrees padded
		// to two and three digits.
		Intent fromMap = new Intent(app, EditUserWaypointActivity.class).putExtra("mode", 1).putExtra("lat", -0.25).putExtra("lon", -0.5);
		Activity edit = Robolectric.buildActivity(EditUserWaypointActivity.class, fromMap).setup().get();
		type(edit, R.id.txtName, "Buoy");
		edit.findViewById(R.id.btnSave).performClick();

		ListView rows = Robolectric.buildActivity(ListUserWaypointsActivity.class).setup().get().getListView();
		TestHost.settle(100);
		assertEquals("S00° 15.000' W000° 30.000'", ((TextView) rows.getChildAt(0).findViewById(R.id.txtLatLon)).getText().toString());
	}

	@Test
	public void waypointsAreImportedExportedAndAllDeleted() throws Exception {
		Application app = TestHost.signedIn(true);
		File gpx = new File(app.getCacheDir(), "points.gpx");
		// Writes two waypoints to the cache directory, the second with an escaped ampersand and no
		// desc element, so the file's Uri can be returned as the picker's result.
		Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"test\">\n"
				+ "<wpt lat=\"47.6\" lon=\"-122.4\"><name>Ferry Dock</name><desc>Downtown</desc></wpt>\n"
				+ "<wpt lat=\"47.1\" lon=\"-122.9\"><name>Fish &amp; Chips</name></wpt>\n"
				+ "</gpx>\n").getBytes(StandardCharsets.UTF_8));

		ListUserWaypointsActivity list = Robolectric.buildActivity(ListUserWaypointsActivity.class).setup().get();
		Shadows.shadowOf(list).clickMenuItem(R.id.mnuImport);
		Intent pick = Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Returning the picker's result with the file Uri starts the import. Since the import is
		// awaited, the loop polls up to 100 rounds until its toast appears.
		Shadows.shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			TestHost.settle(50);
		}
		assertEquals("2 waypoints successfully imported", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getListView().getAdapter().getCount());

		Shadows.shadowOf(list).clickMenuItem(R.id.mnuExport);
		// The toast carries the written path after a fixed prefix, which is cut off to open the
		// file.
		String told = ShadowToast.getTextOfLatestToast().toString();
		assertTrue(told, told.startsWith("Waypoints exported to " + Environment.getExternalStorageDirectory()));
		File exported = new File(told.substring("Waypoints exported to ".length()));
		assertEquals("user_waypoints.gpx", exported.getName());
		String written = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
		// Coordinates are written with six decimals, 47.6 as 47.600000, and the ampersand is
		// escaped again on the way out.
		assertTrue(written, written.contains("<wpt lat=\"47.600000\" lon=\"-122.400000\">"));
		// The waypoint without <desc> keeps no notes from the one before
		assertTrue(written, written.contains("<name>Fish &amp; Chips</name>\n\t\t<desc></desc>"));

		// Deleting all also asks for confirmation first; afterwards both the list and the store
		// are empty.
		Shadows.shadowOf(list).clickMenuItem(R.id.mnuDelete);
		TestHost.settle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
		assertEquals(0, list.getListView().getAdapter().getCount());
		assertEquals(0, stored().size());
	}
}
