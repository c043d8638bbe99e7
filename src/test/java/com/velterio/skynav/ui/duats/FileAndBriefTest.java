/*
 * Drives the File & Brief screens end to end. profiles() stores a pilot and an aircraft through
 * FileAndBriefComponent, and formFromActiveRoute opens the flight plan form from a three-point
 * active route. Each test then presses File, Brief, New, Clone or Delete and checks both the
 * screen and the flight_plan table the form writes. The stored and storedCount helpers read that
 * database directly, so they see what the app saved rather than what it shows. Call
 * ProfilesTest.signedInWithoutProfiles first so the service holds only the profiles made here, and
 * call profiles before any form opens.
 */
package com.velterio.skynav.ui.duats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.FileAndBriefComponent;
import com.velterio.skynav.PlanMenuActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.entities.AircraftProfile;
import com.velterio.skynav.entities.Pilot;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.ui.routes.ActiveRouteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * File & Brief: the stored flight plans, the form, filing with the flight service and the
 * briefing.
 */
@RunWith(AppTestRunner.class)
public class FileAndBriefTest {

	/** The pilot and the aircraft as the user made them earlier in the profile editors. */
	public static void profiles(String duatsId) {
		// The DUATS user id is the only value callers vary: an empty one makes filing come back as
		// an error, which anAnswerOfErrorIsShownAndNotStored relies on.
		Pilot pilot = new Pilot();
		pilot.FirstName = "Amelia";
		pilot.LastName = "Earhart";
		pilot.PhoneNumber = "206-555-0134";
		pilot.Address = "1 Hangar Row, Seattle";
		pilot.ConfirmationEmailAddress = "";
		pilot.DuatsUserId = duatsId;
		pilot.DuatsPassword = "";
		pilot.LMFSSUserId = "";
		pilot.IsDefault = true;
		AircraftProfile aircraft = new AircraftProfile();
		aircraft.TailNumber = "N172SP";
		aircraft.Manufacturer = "Cessna";
		aircraft.Model = "172S";
		aircraft.ModelYear = 2004;
		aircraft.HomeBaseIdent = "KBFI";
		aircraft.AtcDesignator = "C172";
		aircraft.FaaEquipmentCode = "G";
		aircraft.IcaoEquipmentCode = "SDG";
		aircraft.TASClimb = 75;
		// TASCruise 110 drives the form's ETE (00:15 for the 29.1 nm route), the filed text's
		// 110KT and the plan list's 110kts.
		aircraft.TASCruise = 110;
		aircraft.TASDescent = 120;
		aircraft.FuelCapacityGals = 53;
		aircraft.FuelRateClimb = 12;
		aircraft.FuelRateCruise = 8.5f;
		aircraft.FuelRateDescent = 6;
		// Colors are stored as the three-letter codes that the filed text prints as COLOR WHI/BLU.
		aircraft.PrimaryColor = "WHI";
		aircraft.SecondaryColor = "BLU";
		FileAndBriefComponent service = new FileAndBriefComponent();
		// Both creations must report success, so a failed setup stops the test here and not at a
		// confusing form assertion later.
		assertTrue(service.createPilot(pilot));
		assertTrue(service.createAircraft(aircraft));
	}

	/**
	 * Reads a TextView's text as a String; the tests use it for both input fields and response
	 * views.
	 */
	static String field(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The items the route doesn't give. */
	static void fill(Activity form, String altitude) {
		((RadioButton) form.findViewById(R.id.rdoVfr)).setChecked(true);
		// The altitude is typed exactly as given, so a test can pass a flight-level style value
		// such as 085 to trigger the form's feet check.
		ProfilesTest.type(form, R.id.txtCruiseAlt, altitude);
		ProfilesTest.type(form, R.id.txtSoulsOnBoard, "2");
		ProfilesTest.type(form, R.id.txtNumAircraft, "1");
	}

	/** A column of the stored plan. */
	static String stored(Application app, String column) {
		// The database file in app.externalDir is opened read-only and afresh on every call. Rows
		// are read in _id order, so after a clone this returns the oldest plan.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.externalDir + "/flightplans.db", null, SQLiteDatabase.OPEN_READONLY);
		// column is pasted into the SQL text as given, so it must be a column name of flight_plan
		// such as duats_response, altitude or remarks.
		Cursor c = db.rawQuery("SELECT " + column + " FROM flight_plan ORDER BY _id", null);
		// Returns "no plan" when the table is empty and null when the column holds SQL NULL; the
		// error test uses the null case to tell an unstored response from a missing plan.
		String value = c.moveToFirst() ? c.getString(0) : "no plan";
		c.close();
		db.close();
		return value;
	}

	static int storedCount(Application app) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.externalDir + "/flightplans.db", null, SQLiteDatabase.OPEN_READONLY);
		// COUNT(*) always yields exactly one row, so moveToFirst needs no check here.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM flight_plan", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	static void confirm() throws Exception {
		// The confirmation dialog shows up only after a short settle, and btnAccept is looked up
		// on the latest dialog, so no other dialog may open in between.
		TestHost.settle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
	}

	/** KSEA, the SEA VORTAC, KPAE. */
	public static Route route() throws Exception {
		// The first waypoint becomes the departure, the middle navaid the route string SEA, and
		// the last the destination, as the first test asserts.
		Route route = new Route();
		route.addWaypoint(new AirportData().lookupAirport("KSEA", "SEA"));
		route.addWaypoint(new NavaidData().lookupNavaid("SEATTLE", "SEA", "VORTAC"));
		route.addWaypoint(new AirportData().lookupAirport("KPAE", "PAE"));
		return route;
	}

	/** The form opened from the active route menu's File & Brief. */
	static Activity formFromActiveRoute(Application app) throws Exception {
		app.setActiveRoute(route());
		Activity routeScreen = Robolectric.buildActivity(ActiveRouteActivity.class).setup().get();
		Shadows.shadowOf(routeScreen).clickMenuItem(R.id.mnuFile);
		// File starts an intermediate File & Brief activity that is already finishing when it is
		// followed. A second follow reaches the form, and the settle gives the form time to load
		// the route and profiles.
		Activity fileAndBrief = TestHost.follow(routeScreen);
		assertTrue(fileAndBrief.isFinishing());
		Activity form = TestHost.follow(fileAndBrief);
		TestHost.settle(200);
		return form;
	}

	/**
	 * Files a VFR plan built from the active route, checks the acknowledgement and that it is
	 * stored, then does the same for the briefing. A second press of either button must reuse the
	 * stored text without a new dialog.
	 */
	@Test
	public void planFromTheActiveRouteIsFiledAndBriefed() throws Exception {
		Application app = ProfilesTest.signedInWithoutProfiles();
		profiles("aearhart");
		Activity form = formFromActiveRoute(app);
		assertEquals("KSEA", field(form, R.id.txtDepartFrom));
		assertEquals("SEA", field(form, R.id.txtRoute));
		assertEquals("KPAE", field(form, R.id.txtDestination));
		assertEquals("Amelia Earhart", ((Spinner) form.findViewById(R.id.spnPilot)).getSelectedItem().toString());
		assertEquals("N172SP", ((Spinner) form.findViewById(R.id.spnAircraft)).getSelectedItem().toString());
		// 29.1 nm at 110 kt.
		assertEquals("00:15", field(form, R.id.txtEte));

		// The fuel time comes from a TimePickerDialog: 3 h 30 min is shown as 03:30 and filed as
		// FUEL 0330.
		form.findViewById(R.id.btnSetFuelTime).performClick();
		TimePickerDialog fuel = (TimePickerDialog) ShadowDialog.getLatestDialog();
		fuel.updateTime(3, 30);
		fuel.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		assertEquals("03:30", field(form, R.id.txtFuelTime));

		// An altitude of 085 is refused with a toast because the form wants feet. 8500 passes; the
		// filed text then shows it in hundreds of feet as 085, while the briefing says 8500 FT.
		fill(form, "085");
		form.findViewById(R.id.btnFile).performClick();
		assertEquals("Cruise altitude should be entered in FEET.\n** Do not use flight level format **",
				ShadowToast.getTextOfLatestToast());
		ProfilesTest.type(form, R.id.txtCruiseAlt, "8500");
		form.findViewById(R.id.btnFile).performClick();
		// File asks for confirmation before sending, and accepting starts the response screen. The
		// answer arrives later, so the test waits up to 5 s for txtResponse to fill.
		confirm();
		Activity filed = TestHost.follow(form);
		assertTrue(TestHost.settleUntil(() -> field(filed, R.id.txtResponse).length() > 0, 5000));
		String ack = field(filed, R.id.txtResponse);
		// Only the text up to KSEA P and from the altitude onward is checked. ETE 0015, FUEL 0330
		// and SOB 2 echo the form's values.
		assertTrue(ack, ack.startsWith("FLIGHT PLAN FILED\nVFR N172SP C172/G 110KT KSEA P"));
		assertTrue(ack, ack.contains(" 085 SEA KPAE\nETE 0015 FUEL 0330 ALTN NONE SOB 2 COLOR WHI/BLU"));
		// The acknowledgement must be stored on the plan row, word for word, in duats_response.
		assertEquals(ack, stored(app, "duats_response"));

		// Filed once: File shows the stored answer without asking or filing again.
		Dialog before = ShadowDialog.getLatestDialog();
		// No dialog may appear: assertSame compares the latest dialog with the one captured before
		// the press.
		form.findViewById(R.id.btnFile).performClick();
		Activity again = TestHost.follow(form);
		TestHost.settle(200);
		assertEquals(ack, field(again, R.id.txtResponse));
		assertSame(before, ShadowDialog.getLatestDialog());

		// Briefing follows the same steps: wait for the text, then check the header built from
		// pilot, aircraft, route and altitude. It must also hold lines for both airports and a TAF
		// for the destination, and be stored in the briefing column.
		form.findViewById(R.id.btnBrief).performClick();
		Activity briefing = TestHost.follow(form);
		assertTrue(TestHost.settleUntil(() -> field(briefing, R.id.txtBriefing).length() > 0, 5000));
		String text = field(briefing, R.id.txtBriefing);
		assertTrue(text, text.startsWith("STANDARD BRIEFING FOR Amelia Earhart\nAIRCRAFT N172SP KSEA SEA KPAE AT 8500 FT\n"));
		assertTrue(text, text.contains("\nKSEA ") && text.contains("\nKPAE ") && text.contains("\nTAF KPAE "));
		assertEquals(text, stored(app, "briefing"));
		// A second Brief must show the stored briefing and open no dialog.
		before = ShadowDialog.getLatestDialog();
		form.findViewById(R.id.btnBrief).performClick();
		Activity storedBriefing = TestHost.follow(form);
		TestHost.settle(200);
		assertEquals(text, field(storedBriefing, R.id.txtBriefing));
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	/**
	 * With an empty DUATS user id, the returned text is an error. It is shown, but duats_response
	 * stays NULL, while the plan itself, with its 6500 ft altitude, is still saved.
	 */
	@Test
	public void anAnswerOfErrorIsShownAndNotStored() throws Exception {
		Application app = ProfilesTest.signedInWithoutProfiles();
		profiles("");
		Activity form = formFromActiveRoute(app);
		fill(form, "6500");
		form.findViewById(R.id.btnFile).performClick();
		confirm();
		Activity filed = TestHost.follow(form);
		assertTrue(TestHost.settleUntil(() -> field(filed, R.id.txtResponse).length() > 0, 5000));
		assertEquals("Error: The flight plan was not filed: the pilot profile has no DUATS user id.", field(filed, R.id.txtResponse));
		assertNull(stored(app, "duats_response"));
		assertEquals("6500", stored(app, "altitude"));
	}

	/**
	 * The stored plans live in a ListFragment inside the File & Brief screen, found by its
	 * fragment id.
	 */
	static ListView plans(Activity fileAndBrief) {
		return ((ListFragment) fileAndBrief.getFragmentManager().findFragmentById(R.id.flightPlanList)).getListView();
	}

	/**
	 * Walks the stored plan list. A blank form is saved just by leaving it, reopening a row
	 * restores its fields, pausing the form writes edits, Clone adds a row and the context menu
	 * deletes one.
	 */
	@Test
	public void storedPlansAreMadeOpenedClonedAndDeleted() throws Exception {
		Application app = ProfilesTest.signedInWithoutProfiles();
		profiles("aearhart");
		// The Plan menu's fileAndBrief row starts File & Brief. Its intent is replayed into a
		// controller so the test can cycle that screen's lifecycle.
		PreferenceActivity menu = Robolectric.buildActivity(PlanMenuActivity.class).setup().get();
		TestHost.click(menu, "fileAndBrief");
		Intent open = Shadows.shadowOf(menu).getNextStartedActivity();
		ActivityController<FileAndBriefActivity> screen = Robolectric.buildActivity(FileAndBriefActivity.class, open).setup();
		Activity fileAndBrief = screen.get();
		assertEquals(0, plans(fileAndBrief).getAdapter().getCount());

		// New Flight Plan opens an empty form, unlike the active-route path, which prefills
		// departure, route and destination.
		fileAndBrief.findViewById(R.id.btnNewFlightPlan).performClick();
		Intent blank = Shadows.shadowOf(fileAndBrief).getNextStartedActivity();
		ActivityController<FAAFlightPlanActivity> form = Robolectric.buildActivity(FAAFlightPlanActivity.class, blank).setup();
		TestHost.settle(200);
		assertEquals("", field(form.get(), R.id.txtDepartFrom));
		ProfilesTest.type(form.get(), R.id.txtDepartFrom, "KBFI");
		ProfilesTest.type(form.get(), R.id.txtDestination, "KPAE");
		ProfilesTest.type(form.get(), R.id.txtRemarks, "Lunch");
		fill(form.get(), "4500");
		// Leaving the form keeps it.
		form.pause().stop().destroy();

		// The list shows the new plan only after the screen is restarted and resumed.
		screen.pause().stop().restart().start().resume();
		TestHost.settle(100);
		ListView list = plans(fileAndBrief);
		assertEquals(1, list.getAdapter().getCount());
		String row = TestHost.texts(list.getChildAt(0));
		// A row reads route, a date in yyyy-MM-dd form, an empty line, pilot, tail number,
		// altitude with a thousands separator and the aircraft's cruise TAS.
		assertTrue(row, row.matches("KBFI to KPAE\n\\d{4}-\\d\\d-\\d\\d\n\nAmelia Earhart\nN172SP\n4,500' MSL\n110kts\n"));

		// Tapping a row opens the form for that plan, with the fields as they were saved.
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		form = Robolectric.buildActivity(FAAFlightPlanActivity.class, Shadows.shadowOf(fileAndBrief).getNextStartedActivity()).setup();
		TestHost.settle(200);
		assertEquals("KBFI", field(form.get(), R.id.txtDepartFrom));
		assertEquals("Lunch", field(form.get(), R.id.txtRemarks));
		assertTrue(((RadioButton) form.get().findViewById(R.id.rdoVfr)).isChecked());
		ProfilesTest.type(form.get(), R.id.txtRemarks, "Lunch at the field");
		// Pausing alone writes the edited remarks to the database; nothing is pressed.
		form.pause();
		assertEquals("Lunch at the field", stored(app, "remarks"));

		form.resume();
		TestHost.settle(200);
		// Clone copies the plan, shows a toast and closes the form, leaving two rows in the table.
		form.get().findViewById(R.id.btnClone).performClick();
		assertEquals("The flight plan has been copied.", ShadowToast.getTextOfLatestToast());
		assertTrue(form.get().isFinishing());
		assertEquals(2, storedCount(app));

		screen.pause().stop().restart().start().resume();
		TestHost.settle(100);
		assertEquals(2, plans(fileAndBrief).getAdapter().getCount());
		// Deleting through the context menu removes the row from both the list and the table, and
		// the list screen stays open.
		TestHost.pickContextItem(plans(fileAndBrief).getChildAt(0), "Delete Flight Plan");
		assertEquals(1, plans(fileAndBrief).getAdapter().getCount());
		assertEquals(1, storedCount(app));
		assertFalse(fileAndBrief.isFinishing());
	}
}
