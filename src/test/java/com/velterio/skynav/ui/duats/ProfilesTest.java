/*
 * Exercises the pilot and aircraft profile editors reached from the Plan menu. Each test starts
 * from signedInWithoutProfiles, opens a list through openList and creates a profile from the
 * list's options menu. It then triggers each validation toast on Save and reads the saved result
 * back through FileAndBriefComponent. resume stands in for returning from the editor by cycling
 * the list's lifecycle so it reloads. tapRow reopens a profile for editing, and a context-menu
 * pick deletes it.
 */
package com.velterio.skynav.ui.duats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.FileAndBriefComponent;
import com.velterio.skynav.PlanMenuActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.entities.AircraftProfile;
import com.velterio.skynav.entities.Pilot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.FlightPlanService;

/**
 * The pilot and aircraft profiles that the Plan menu lists, kept at the app's service.
 */
@RunWith(AppTestRunner.class)
public class ProfilesTest {

	/** Signed in with a paid account that has no profiles yet. */
	public static Application signedInWithoutProfiles() throws Exception {
		// forget clears whatever the flight plan service holds for this uid, so profiles left by
		// earlier tests can't show up in the lists.
		Application app = TestHost.signedIn(true);
		FlightPlanService.forget(app.uid);
		return app;
	}

	/**
	 * Replaces the field's whole text in one step; no key events are sent.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String field(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the Plan menu's row with the given key and the list of the given class it starts. */
	static <T extends ListActivity> ActivityController<T> openList(String key, Class<T> screen) throws Exception {
		// The click on the keyed row must start exactly the given list class, checked by class
		// name. The list is then built from that same intent.
		PreferenceActivity menu = Robolectric.buildActivity(PlanMenuActivity.class).setup().get();
		TestHost.click(menu, key);
		Intent next = Shadows.shadowOf(menu).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		ActivityController<T> list = Robolectric.buildActivity(screen, next).setup();
		TestHost.settle(100);
		return list;
	}

	/** Back from the editor to the list, which reloads from the service. */
	static void resume(ActivityController<? extends ListActivity> list) throws Exception {
		// The full pause-to-resume cycle is needed after every save so the list shows the change;
		// the settle lets the reload finish.
		list.pause().stop().restart().start().resume();
		TestHost.settle(100);
	}

	static void tapRow(ListActivity list, int position) {
		// The row position is also passed as the item id.
		list.getListView().performItemClick(list.getListView().getChildAt(position), position, position);
	}

	/**
	 * Creates a pilot and checks that a phone number is required, that the DUATS id is trimmed and
	 * that the default flag is kept. It then renames the pilot, checks the edit kept the same
	 * PilotId, and deletes it.
	 */
	@Test
	public void pilotIsCreatedEditedAndDeleted() throws Exception {
		signedInWithoutProfiles();
		ActivityController<ListPilotsActivity> screen = openList("pilots", ListPilotsActivity.class);
		ListActivity list = screen.get();
		assertEquals(0, list.getListAdapter().getCount());
		assertEquals("Press 'Menu' to create a pilot profile", field(list, android.R.id.empty));

		// Options menu item 0 is the create action and opens an empty editor.
		Shadows.shadowOf(list).clickMenuItem(0);
		Activity edit = TestHost.follow(list);
		type(edit, R.id.txtFirstName, "Amelia");
		type(edit, R.id.txtLastName, "Earhart");
		// Saving without a phone number shows a toast and keeps the editor open.
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals("Enter a phone number", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		type(edit, R.id.txtPhone, "206-555-0134");
		type(edit, R.id.txtAddress, "1 Hangar Row, Seattle");
		// The spaces around the id are dropped on save, as the stored DuatsUserId shows.
		type(edit, R.id.txtDuatsId, " aearhart ");
		((CheckBox) edit.findViewById(R.id.chkDefault)).setChecked(true);
		edit.findViewById(R.id.btnSave).performClick();
		assertTrue(edit.isFinishing());

		resume(screen);
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("Amelia Earhart", list.getListAdapter().getItem(0).toString());
		Pilot stored = new FileAndBriefComponent().getPilots().get(0);
		assertEquals("aearhart", stored.DuatsUserId);
		assertTrue(stored.IsDefault);

		tapRow(list, 0);
		edit = TestHost.follow(list);
		assertEquals("1 Hangar Row, Seattle", field(edit, R.id.txtAddress));
		type(edit, R.id.txtLastName, "Putnam");
		edit.findViewById(R.id.btnSave).performClick();
		assertTrue(edit.isFinishing());
		resume(screen);
		assertEquals("Amelia Putnam", list.getListAdapter().getItem(0).toString());
		// The edit kept PilotId, so saving an existing profile updates it rather than adding a
		// second one.
		assertEquals(stored.PilotId, new FileAndBriefComponent().getPilots().get(0).PilotId);

		// Deleting removes the pilot from both the list and the service.
		TestHost.pickContextItem(list.getListView().getChildAt(0), "Delete Pilot");
		assertEquals(0, list.getListAdapter().getCount());
		assertEquals(0, new FileAndBriefComponent().getPilots().size());
	}

	/**
	 * Creates an aircraft through three failed saves, one per validation rule, then edits and
	 * deletes it.
	 */
	@Test
	public void aircraftIsCreatedEditedAndDeleted() throws Exception {
		signedInWithoutProfiles();
		ActivityController<ListAircraftActivity> screen = openList("aircraft", ListAircraftActivity.class);
		ListActivity list = screen.get();
		assertEquals(0, list.getListAdapter().getCount());

		Shadows.shadowOf(list).clickMenuItem(0);
		Activity edit = TestHost.follow(list);
		type(edit, R.id.txtTailNumber, "N172SP");
		type(edit, R.id.txtManufacturer, "Cessna");
		type(edit, R.id.txtModel, "172S");
		type(edit, R.id.txtModelYear, "2004");
		type(edit, R.id.txtHomeBase, "KBFI");
		type(edit, R.id.txtAtcCode, "C172");
		type(edit, R.id.txtIcaoEquipCode, "SDG");
		type(edit, R.id.txtFuelCapacity, "53");
		type(edit, R.id.txtTasClimb, "75");
		type(edit, R.id.txtTasCruise, "120");
		type(edit, R.id.txtTasDescent, "130");
		type(edit, R.id.txtFuelRateClimb, "12");
		type(edit, R.id.txtFuelRateCruise, "8.5");
		type(edit, R.id.txtFuelRateDescent, "6");
		type(edit, R.id.txtClimbRate, "700");
		// Descent rate, FAA equipment code and colors are still empty, so this save fails with the
		// generic message.
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals("Fill in the form completely to continue", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.txtDescentRate, "500");
		// A two-letter FAA code breaks the single-letter rule; G passes.
		type(edit, R.id.txtFaaEquipCode, "GX");
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals("FAA equipment code must be a single letter only", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.txtFaaEquipCode, "G");
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals("Select an aircraft color", ShadowToast.getTextOfLatestToast());
		((Spinner) edit.findViewById(R.id.spnPrimaryColor)).setSelection(12);
		((Spinner) edit.findViewById(R.id.spnSecondaryColor)).setSelection(2);
		((RadioButton) edit.findViewById(R.id.rdoAvGas)).setChecked(true);
		// Spinner positions 12 and 2 are saved as the codes WHI and BLU, and the AvGas radio as
		// FuelTypeId 0.
		edit.findViewById(R.id.btnSave).performClick();
		assertTrue(edit.isFinishing());

		resume(screen);
		assertEquals("N172SP", list.getListAdapter().getItem(0).toString());
		AircraftProfile stored = new FileAndBriefComponent().getAircraft().get(0);
		assertEquals("WHI", stored.PrimaryColor);
		assertEquals("BLU", stored.SecondaryColor);
		assertEquals(8.5f, stored.FuelRateCruise, 0f);
		assertEquals(0, stored.FuelTypeId);

		tapRow(list, 0);
		edit = TestHost.follow(list);
		assertEquals("120", field(edit, R.id.txtTasCruise));
		assertEquals("White", ((Spinner) edit.findViewById(R.id.spnPrimaryColor)).getSelectedItem());
		type(edit, R.id.txtTasCruise, "118");
		((Spinner) edit.findViewById(R.id.spnSecondaryColor)).setSelection(0);
		edit.findViewById(R.id.btnSave).performClick();
		assertTrue(edit.isFinishing());
		// The edit is saved by the time the editor finishes, before the list reloads.
		stored = new FileAndBriefComponent().getAircraft().get(0);
		assertEquals(118, stored.TASCruise);
		// Secondary color position 0 is stored as an empty string.
		assertEquals("", stored.SecondaryColor);

		resume(screen);
		TestHost.pickContextItem(list.getListView().getChildAt(0), "Delete Aircraft");
		assertEquals(0, list.getListAdapter().getCount());
		assertEquals(0, new FileAndBriefComponent().getAircraft().size());
	}
}
