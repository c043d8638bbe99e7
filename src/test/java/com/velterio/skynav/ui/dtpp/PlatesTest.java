/*
 * Drives the approach plate screens from the fly menu down to the chart viewer. Each test resets
 * auto-updates, signs in, allows 1 GiB free and installs products through Downloads before opening
 * a screen, since the lists read what is installed. states opens the states list through the fly
 * menu's preference, charts opens an airport's chart list directly, and rows reads each row's text
 * so whole lists can be compared. The viewer tests feed raw touch events and read the options menu
 * the way the window builds it.
 */
package com.velterio.skynav.ui.dtpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.FlyMenuActivity;
import com.velterio.skynav.MainActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.ui.downloads.Downloads;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.AccountService;
import standin.DownloadsService;

/**
 * Approach plates: the states, airports and charts lists, downloading and opening charts, the
 * chart viewer and deleting the cached files.
 */
@RunWith(AppTestRunner.class)
public class PlatesTest {

	/**
	 * Half-transparent row tints with alpha 0x88: the tests expect green for a state whose charts
	 * are all on disk and orange otherwise.
	 */
	private static final int GREEN = 0x88a2ff99;
	private static final int ORANGE = 0x88ffc64d;

	private Application app;

	@Before
	public void signIn() throws Exception {
		DownloadsService.resetAutoUpdates();
		app = TestHost.signedIn(true);
		TestHost.freeSpace(1L << 30);
	}

	/** The states list, opened from the fly menu's plates entry. */
	private static ListActivity states() throws Exception {
		PreferenceActivity fly = Robolectric.buildActivity(FlyMenuActivity.class).setup().get();
		Preference plates = fly.findPreference("tpp");
		// The preference's click listener is called directly, as a tap would, and the activity it
		// starts is followed.
		plates.getOnPreferenceClickListener().onPreferenceClick(plates);
		ListActivity states = (ListActivity) TestHost.follow(fly);
		// The settle lets the states list load.
		TestHost.settle(1000);
		return states;
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A row shows its text in either the standard text1 view or txtName; for the fallback,
			// getView is called a second time.
			TextView text = (TextView) adapter.getView(i, null, list).findViewById(android.R.id.text1);
			if (text == null) {
				text = (TextView) adapter.getView(i, null, list).findViewById(R.id.txtName);
			}
			rows.add(text.getText().toString());
		}
		return rows;
	}

	private static int tint(ListView list, int position) {
		// The background must be a ColorDrawable or the cast throws.
		return ((ColorDrawable) list.getChildAt(position).getBackground()).getColor();
	}

	@Test
	public void aChartIsFoundByStateAndAirportDownloadedAndShown() throws Exception {
		// With only 163 installed no chart is on disk yet, so Washington is tinted orange.
		Downloads.install(163);
		ListActivity states = states();
		assertEquals("[OREGON, WASHINGTON]", rows(states.getListView()).toString());
		assertEquals(ORANGE, tint(states.getListView(), 1));
		// Position 1 is WASHINGTON in the sorted list.
		Shadows.shadowOf(states.getListView()).performItemClick(1);

		ListActivity airports = (ListActivity) TestHost.follow(states);
		TestHost.settle(500);
		assertEquals("[BOEING FIELD/KING COUNTY INTL, RENTON MUNI, SEATTLE-TACOMA INTL]", rows(airports.getListView()).toString());
		// Position 2 is SEATTLE-TACOMA INTL.
		Shadows.shadowOf(airports.getListView()).performItemClick(2);

		ListActivity charts = (ListActivity) TestHost.follow(airports);
		assertEquals("[AIRPORT DIAGRAM, ILS OR LOC RWY 16L, RNAV (GPS) RWY 34R, TAKEOFF MINIMUMS]", rows(charts.getListView()).toString());
		// Tapping the diagram downloads it first; the 1.5 s settle lets the file be written before
		// the viewer is followed.
		Shadows.shadowOf(charts.getListView()).performItemClick(0);
		TestHost.settle(1500);

		assertTrue(new File(app.dataDir, "dtpp/2501/00582AD.png").exists());
		Activity viewer = TestHost.follow(charts);
		assertTrue(viewer instanceof ViewDTPPActivity);
		assertEquals("SEATTLE - AIRPORT DIAGRAM", viewer.getTitle().toString());
		DTPPFragment plate = (DTPPFragment) viewer.getFragmentManager().findFragmentById(R.id.dtppFragment);
		assertNotNull(plate.imgView.getDrawable());
	}

	/** The charts of an airport, opened as the airports list opens them. */
	private static ListActivity charts(String ident, String name) throws Exception {
		// Opens the chart list as the airports list does, with the airport name and FAA
		// identifier.
		Intent intent = new Intent(Application.getInstance(), DTPPAirportDetailsCustomTitleActivity.class);
		intent.putExtra("airportName", name);
		intent.putExtra("faaIdent", ident);
		ListActivity charts = Robolectric.buildActivity(DTPPAirportDetailsCustomTitleActivity.class, intent).setup().get();
		TestHost.settle(300);
		return charts;
	}

	@Test
	public void aStateWithAllItsChartsOnDiskIsTintedGreen() throws Exception {
		// Installing 301 puts Washington's charts on disk, so its row turns green while Oregon
		// stays orange.
		Downloads.install(163, 301);
		ListActivity states = states();
		assertEquals(ORANGE, tint(states.getListView(), 0));
		assertEquals(GREEN, tint(states.getListView(), 1));
	}

	@Test
	public void aPdfChartOpensInAPdfViewer() throws Exception {
		Downloads.install(163, 301);
		ListActivity charts = charts("SEA", "SEATTLE-TACOMA INTL");
		// Row 3 is the takeoff minimums PDF, which goes to an outside viewer through ACTION_VIEW
		// with the file's path.
		Shadows.shadowOf(charts.getListView()).performItemClick(3);
		Intent viewer = Shadows.shadowOf(charts).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertEquals(new File(app.dataDir, "dtpp/2501/NW1TO.PDF").getPath(), viewer.getData().getPath());
	}

	@Test
	public void aChartIsSelectedForTheMapAndItsCachedFileDeleted() throws Exception {
		Downloads.install(163, 301);
		ListActivity charts = charts("SEA", "SEATTLE-TACOMA INTL");
		// Row 1's box is ticked first, and the app's altitudeSource is then expected to be 2.
		ListView list = charts.getListView();
		((CheckBox) list.getChildAt(1).findViewById(R.id.checkBox1)).performClick();
		assertEquals(2, app.altitudeSource);

		// The long click on row 0's box opens a menu whose first entry deletes only that chart's
		// cached file, so the PDF stays.
		list.getChildAt(0).findViewById(R.id.checkBox1).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete Cached File", String.valueOf(menu.getListView().getAdapter().getItem(0)));
		Shadows.shadowOf(menu.getListView()).performItemClick(0);
		assertFalse(new File(app.dataDir, "dtpp/2501/00582AD.png").exists());
		assertTrue(new File(app.dataDir, "dtpp/2501/NW1TO.PDF").exists());
	}

	@Test
	public void downloadAllAndDeleteAll() throws Exception {
		Downloads.install(163);
		ListActivity charts = charts("SEA", "SEATTLE-TACOMA INTL");
		// Menu item 0 downloads every chart of the airport; after 2 s all four files are in the
		// cycle folder, sorted for a stable comparison.
		Shadows.shadowOf(charts).clickMenuItem(0);
		TestHost.settle(2000);
		String[] files = new File(app.dataDir, "dtpp/2501").list();
		java.util.Arrays.sort(files);
		assertEquals("[00582AD.png, 00582IL16L.png, 00582R34R.png, NW1TO.PDF]", java.util.Arrays.toString(files));

		ListActivity states = states();
		// Menu item 1 on the states list deletes the plates; the dtpp folder stays but is empty,
		// because list() on a missing folder would return null.
		Shadows.shadowOf(states).clickMenuItem(1);
		assertEquals("The d-TPP files have been deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, new File(app.dataDir, "dtpp").list().length);
	}

	/** The app's start screen as it runs on every start (the first one writes the grace period). */
	private static void start() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		TestHost.settle(1000);
	}

	/** The options menu as the window builds it for the action bar. */
	private static Menu optionsMenu(Activity activity) {
		// RoboMenu is filled through onCreatePanelMenu, so the test sees items and titles as the
		// action bar would.
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	@Test
	public void theViewerZoomsLocksRotationInvertsAtNightAndShowsOwnShip() throws Exception {
		// The app is started and the night preferences committed before the chart list opens.
		Downloads.install(163, 301);
		start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableNightMode", true)
				.putBoolean("invertApproachPlates", true).commit();
		ListActivity charts = charts("SEA", "SEATTLE-TACOMA INTL");
		// Row 1 is the ILS plate, expected to be geo-referenced.
		Shadows.shadowOf(charts.getListView()).performItemClick(1);
		ViewDTPPActivity viewer = (ViewDTPPActivity) TestHost.follow(charts);
		// Android starts the screen in the orientation its manifest entry asks for; Robolectric
		// leaves that to the host
		viewer.setRequestedOrientation(viewer.getPackageManager().getActivityInfo(viewer.getComponentName(), 0).screenOrientation);
		TestHost.settle(300);
		PinchImageView plate = ((DTPPFragment) viewer.getFragmentManager().findFragmentById(R.id.dtppFragment)).imgView;

		// own-ship on this geo-referenced plate, as the geo-reference subscription allows
		assertTrue(plate.geoRefEnabled);
		assertTrue(plate.dtppRecord.isGeoReferenced());
		// night: the plate inverted on black
		assertNotNull(plate.getDrawable().getColorFilter());
		assertEquals(Color.BLACK, ((ColorDrawable) plate.getBackground()).getColor());

		// pinch out zooms in, a double tap zooms back out
		float start = plate.getScale();
		// The pinch spreads two fingers from 100 to 160 px apart; a double tap then returns the
		// scale to 1.
		pinch(plate, 100, 160);
		assertTrue(plate.getScale() > start);
		doubleTap(plate);
		assertEquals(1f, plate.getScale(), 0.001f);

		Menu menu = optionsMenu(viewer);
		// With geo-reference enabled, its menu entry is hidden.
		assertFalse(menu.findItem(R.id.mnuGeoRef).isVisible());
		MenuItem rotation = menu.findItem(R.id.mnuRotateScreen);
		assertEquals("Lock Screen", rotation.getTitle().toString());
		// The first selection locks the current orientation and renames the item; the second
		// unlocks it back to the sensor.
		viewer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, rotation);
		assertEquals("Unlock Screen", rotation.getTitle().toString());
		assertTrue(viewer.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		viewer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, rotation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, viewer.getRequestedOrientation());
	}

	private static void pinch(View view, float fromDistance, float toDistance) {
		long t = SystemClock.uptimeMillis();
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		// Distances 100, 130 and 160 px are sent as moves 20 ms apart, centred on the view, and
		// the fingers lift at the last distance.
		for (float d : new float[] { fromDistance, (fromDistance + toDistance) / 2, toDistance }) {
			view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, cx - d / 2, cy, cx + d / 2, cy));
			t += 20;
		}
		view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_UP, cx - toDistance / 2, cy, cx + toDistance / 2, cy));
	}

	private static MotionEvent twoFingers(long t, int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		// Both pointers share one down and event time and get ids 0 and 1.
		float[][] xy = { { x0, y0 }, { x1, y1 } };
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i][0];
			coords[i].y = xy[i][1];
		}
		return MotionEvent.obtain(t, t, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void doubleTap(View view) throws Exception {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The second tap starts 150 ms after the first, 100 ms after the first lifted.
		view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
		TestHost.settle(100);
	}

	@Test
	public void withoutTheGeoReferenceSubscriptionThereIsNoOwnShip() throws Exception {
		Downloads.install(163, 301);
		// Marking the account unpaid before the start turns geo-reference off in the viewer, which
		// then shows the menu entry offering it.
		AccountService.setPaid(AccountService.EMAIL, false);
		start();
		Intent intent = new Intent(app, ViewDTPPActivity.class);
		intent.putExtra("id", 2);
		ViewDTPPActivity viewer = Robolectric.buildActivity(ViewDTPPActivity.class, intent).setup().get();
		PinchImageView plate = ((DTPPFragment) viewer.getFragmentManager().findFragmentById(R.id.dtppFragment)).imgView;
		assertFalse(plate.geoRefEnabled);
		assertTrue(optionsMenu(viewer).findItem(R.id.mnuGeoRef).isVisible());
	}

	/** Ends the trial, as the account service reports it to the app. */
	private static void expireTheTrial() throws Exception {
		AccountService.setPaid(AccountService.EMAIL, false);
		// The account is marked unpaid first, so both queries made with true see the change.
		new UserComponent().isUnlocked(true);
		new UserComponent().getSubscriptionExpiryDate(true);
	}

	@Test
	public void anExpiredTrialIsRefusedThePlates() throws Exception {
		Downloads.install(163);
		expireTheTrial();
		Intent intent = new Intent(app, DTPPStatesActivity.class);
		Activity states = Robolectric.buildActivity(DTPPStatesActivity.class, intent).setup().get();
		// The states screen finishes itself at once and shows the expired-trial toast.
		assertTrue(states.isFinishing());
		assertEquals(app.getString(R.string.your_trial_period_has_expired), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePlatesScreensRefusedAnExpiredTrialCloseWithoutCrashing() throws Exception {
		Downloads.install(163);
		expireTheTrial();
		// Each screen is created and destroyed right away; the test passes if neither throws
		// during teardown after the refusal.
		Robolectric.buildActivity(DTPPStatesActivity.class).setup().destroy();
		Intent intent = new Intent(app, DTPPAirportsActivity.class).putExtra("stateCode", "WA");
		Robolectric.buildActivity(DTPPAirportsActivity.class, intent).setup().destroy();
	}
}
