/*
 * Tests each button of the map's toolbar on a phone layout and, where the layout matters, on a
 * large landscape screen with split screen picked from the menu. On a phone, most buttons either
 * start another screen, checked through the intent it records, or swap the "left" pane. With split
 * screen on a tablet, the same buttons fill the "right" pane beside the map. The helpers read
 * panes by fragment tag, take the next started intent, collect text drawn on a shadow canvas, and
 * rebuild the application's active route.
 */
package com.velterio.skynav.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.Utility;
import com.velterio.skynav.VnavPreferencesActivity;
import com.velterio.skynav.VnavPreferencesFragment;
import com.velterio.skynav.adsb.ADSBDataManager;
import com.velterio.skynav.ahrs.AHRSManager;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.ui.hsi.HsiFragment;
import com.velterio.skynav.ui.map.hud.HudView;
import com.velterio.skynav.ui.pfd.PfdFragment;
import com.velterio.skynav.ui.routes.ActiveRouteActivity;
import com.velterio.skynav.ui.routes.ActiveRouteFragmentV2;
import com.velterio.skynav.ui.scratchpad.ScratchPadFragment;
import com.velterio.skynav.ui.synvis.SVFragment;
import com.velterio.skynav.ui.waypoints.AirportInfoActivity;
import com.velterio.skynav.ui.waypoints.AirportInfoFragment;
import com.velterio.skynav.ui.waypoints.NearestWaypointsFragment;
import com.velterio.skynav.wx.WxUpdateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The buttons of the map's toolbar.
 */
@RunWith(AppTestRunner.class)
public class MapToolbarTest {

	@After
	public void leaveTheScreens() {
		MapScreen.leave();
	}

	private static Fragment pane(MapActivity map, String side) {
		// The map layout tags its panes "left" and "right". A tag with no fragment returns null.
		return map.getFragmentManager().findFragmentByTag(side);
	}

	private static Intent started(MapActivity map) {
		// Each call takes the next recorded intent off Robolectric's queue, so two calls in a row
		// see different starts.
		return Shadows.shadowOf(map).getNextStartedActivity();
	}

	private static List<String> drawnText(Canvas canvas) {
		List<String> texts = new ArrayList<String>();
		// The texts come out in the order they were drawn, one entry per drawText call.
		for (int i = 0; i < Shadows.shadowOf(canvas).getTextHistoryCount(); i++) {
			texts.add(Shadows.shadowOf(canvas).getDrawnTextEvent(i).text);
		}
		return texts;
	}

	private static Route routeTo(String... idents) throws Exception {
		// The active route belongs to the application, so it is cleared before the waypoints are
		// added and earlier tests leave nothing in it. The first airport found for each ident is
		// used; an ident with no match makes get(0) throw.
		Route route = Application.getInstance().getActiveRoute();
		route.clear();
		AirportData airports = new AirportData();
		for (String ident : idents) {
			route.addWaypoint(airports.lookupAirports(ident).get(0));
		}
		return route;
	}

	@Test
	public void theToolbarFoldsAndUnfolds() throws Exception {
		MapActivity map = MapScreen.phone().get();
		View toggle = map.findViewById(R.id.btnToggleToolbar);
		TextView arrow = (TextView) map.findViewById(R.id.lblToggleIndicator);
		toggle.performClick();
		// Folding sets the toolbar's height to 0 and shows the up arrow. Unfolding restores
		// WRAP_CONTENT and the down arrow.
		assertEquals(0, map.findViewById(R.id.toolBar).getLayoutParams().height);
		assertEquals(map.getString(R.string.fa_angle_double_up), arrow.getText().toString());
		toggle.performClick();
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, map.findViewById(R.id.toolBar).getLayoutParams().height);
		assertEquals(map.getString(R.string.fa_angle_double_down), arrow.getText().toString());
	}

	@Test
	public void routeEditingIsSwitchedOnAndOff() throws Exception {
		MapActivity map = MapScreen.phone().get();
		MapView2 view = ((MapFragment) pane(map, "left")).mapView;
		map.findViewById(R.id.btnEditRoute).performClick();
		// The same button turns route editing on and off, and each change shows a toast.
		assertTrue(view.isRouteEditingEnabled());
		assertEquals("Route editing ENABLED", ShadowToast.getTextOfLatestToast());
		map.findViewById(R.id.btnEditRoute).performClick();
		assertFalse(view.isRouteEditingEnabled());
		assertEquals("Route editing DISABLED", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nearestOpensItsScreenOnAPhoneAndThePaneBesideTheMapOnATablet() throws Exception {
		MapActivity map = MapScreen.phone().get();
		TestHost.gpsFix(47.4502, -122.3088, 100, 0, 0);
		map.findViewById(R.id.btnNearest).performClick();
		Intent nearest = started(map);
		assertEquals(NearestActivity.class.getName(), nearest.getComponent().getClassName());
		// The started screen receives the last fix as its "location" extra.
		assertEquals(47.4502, ((LocationData) nearest.getSerializableExtra("location")).latitude, 1e-6);

		MapActivity tablet = MapScreen.tablet().get();
		// Split screen has to be picked first: the tablet layout puts the nearest list in the
		// right pane only after that.
		MapScreen.pick(tablet, R.id.mnuSplitScreen);
		tablet.findViewById(R.id.btnNearest).performClick();
		TestHost.elapse(300);
		assertTrue(pane(tablet, "right") instanceof NearestWaypointsFragment);
	}

	@Test
	public void theScratchPadTakesTheMapsPlaceUntilBack() throws Exception {
		MapActivity map = MapScreen.phone().get();
		map.findViewById(R.id.btnScratchPad).performClick();
		TestHost.elapse(300);
		assertTrue(pane(map, "left") instanceof ScratchPadFragment);
		// The scratch pad replaces the map in the left pane and adds one back-stack entry, which
		// is what lets popping it bring the map back.
		assertEquals(1, map.getFragmentManager().getBackStackEntryCount());
		// back, as Android's Activity.onBackPressed pops it (Robolectric's activity finishes instead)
		map.getFragmentManager().popBackStackImmediate();
		assertTrue(pane(map, "left") instanceof MapFragment);
	}

	@Test
	public void theAltimeterSettingConvertsCalibratesAndOffersTheNearestMetars() throws Exception {
		MapActivity map = MapScreen.phone().get();
		TestHost.gpsFix(47.4490, -122.3093, 100, 0, 0);
		WxUpdateManager.getInstance().updateMetars();

		map.findViewById(R.id.btnAltSetting).performClick();
		TestHost.settle(500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText qnh = (EditText) dialog.findViewById(R.id.txtQNH);
		// Before any METAR is applied, the QNH field shows the standard 29.92 inHg.
		assertEquals("29.92", qnh.getText().toString());
		((RadioButton) dialog.findViewById(R.id.rdoMillibars)).setChecked(true);
		// 29.92 × 33.8639 ≈ 1013.2, so the millibar field shows 1013.
		assertEquals("1013", qnh.getText().toString());
		((RadioButton) dialog.findViewById(R.id.rdoInchesHg)).setChecked(true);
		// Converting back starts from the shown 1013: 1013 / 33.8639 ≈ 29.914, which shows as
		// 29.91 and not the earlier 29.92.
		assertEquals("29.91", qnh.getText().toString());

		ListView metars = (ListView) dialog.findViewById(R.id.lvNearest);
		// The dialog lists five stations near the fix. Each row gives the station's setting, then
		// its ident and distance from the fix.
		assertEquals(5, metars.getAdapter().getCount());
		TextView row = (TextView) metars.getAdapter().getView(0, null, metars);
		assertEquals("29.92    (KSEA - 0.0nm)", row.getText().toString());

		// A value typed without a decimal point is read as 29.98 inHg. Calibrate stores it in
		// millibars (29.98 × 33.8639 ≈ 1015.2) and keeps inches as the shown unit.
		qnh.setText("2998");
		dialog.findViewById(R.id.btnCalibrate).performClick();
		assertEquals(29.98f * 33.863888f, Application.getInstance().altimeterSetting, 0.01f);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(map);
		assertTrue(prefs.getBoolean("altimeterUseInches", false));

		map.findViewById(R.id.btnAltSetting).performClick();
		TestHost.settle(500);
		dialog = ShadowDialog.getLatestDialog();
		metars = (ListView) dialog.findViewById(R.id.lvNearest);
		Shadows.shadowOf(metars).performItemClick(0);
		// Tapping the first METAR row applies its 29.92 inHg in millibars and closes the dialog.
		assertEquals(29.92f * 33.8639f, Application.getInstance().altimeterSetting, 0.01f);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void savingAnEmptyAltimeterSettingKeepsTheStoredOne() throws Exception {
		MapActivity map = MapScreen.phone().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(map);
		float stored = prefs.getFloat("altimeterSetting", -1f);
		map.findViewById(R.id.btnAltSetting).performClick();
		TestHost.settle(500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.txtQNH)).setText("");
		dialog.findViewById(R.id.btnCalibrate).performClick();
		// An empty entry leaves the stored setting unchanged and the dialog open.
		assertEquals(stored, prefs.getFloat("altimeterSetting", -1f), 0f);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void theNightModeDialogKeepsItsChoices() throws Exception {
		MapActivity map = MapScreen.phone().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(map);
		// "autoNightMode" is stored as true before the dialog opens, so it starts with Auto
		// selected.
		prefs.edit().putBoolean("autoNightMode", true).commit();
		map.findViewById(R.id.btnBrightness).performClick();
		TestHost.elapse(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((RadioButton) dialog.findViewById(R.id.rdoAuto)).isChecked());
		dialog.findViewById(R.id.rdoOff).performClick();
		dialog.findViewById(R.id.chkEnableRedFilter).performClick();
		dialog.findViewById(R.id.chkInvert).performClick();
		// Each control writes its preference as soon as it is clicked; no save step is needed.
		assertFalse(prefs.getBoolean("autoNightMode", true));
		assertFalse(prefs.getBoolean("enableNightMode", true));
		assertTrue(prefs.getBoolean("redFilter", false));
		assertTrue(prefs.getBoolean("invertApproachPlates", false));
	}

	@Test
	public void theDestinationsProceduresNeedARouteEndingAtAnAirport() throws Exception {
		MapActivity map = MapScreen.phone().get();
		Application.getInstance().getActiveRoute().clear();
		map.findViewById(R.id.btnApproach).performClick();
		// With an empty route the button only shows a toast.
		assertEquals("There is no destination airport in the current route", ShadowToast.getTextOfLatestToast());

		routeTo("KBFI", "KSEA");
		map.findViewById(R.id.btnApproach).performClick();
		Intent info = started(map);
		assertEquals(AirportInfoActivity.class.getName(), info.getComponent().getClassName());
		// The route's last waypoint is the destination. It is passed with showProcedures set, so
		// the info screen opens on its procedures.
		assertEquals("KSEA", ((Airport) info.getSerializableExtra("airport")).icao_id);
		assertTrue(info.getBooleanExtra("showProcedures", false));

		MapActivity tablet = MapScreen.tablet().get();
		MapScreen.pick(tablet, R.id.mnuSplitScreen);
		routeTo("KBFI", "KSEA");
		tablet.findViewById(R.id.btnApproach).performClick();
		TestHost.elapse(1000);
		assertTrue(pane(tablet, "right") instanceof AirportInfoFragment);
		// On the tablet the procedures fill the right pane and the map leaves full screen.
		assertFalse(tablet.isFullScreen());
	}

	@Test
	public void vnavNeedsARouteOfTwoWaypoints() throws Exception {
		MapActivity map = MapScreen.phone().get();
		routeTo("KSEA");
		map.findViewById(R.id.btnVnav).performClick();
		// A route with one waypoint is refused with a toast, and a route with two starts the VNAV
		// screen.
		assertEquals("VNAV requires an active route", ShadowToast.getTextOfLatestToast());
		routeTo("KBFI", "KSEA");
		map.findViewById(R.id.btnVnav).performClick();
		assertEquals(VnavPreferencesActivity.class.getName(), started(map).getComponent().getClassName());

		MapActivity tablet = MapScreen.tablet().get();
		MapScreen.pick(tablet, R.id.mnuSplitScreen);
		routeTo("KBFI", "KSEA");
		tablet.findViewById(R.id.btnVnav).performClick();
		TestHost.elapse(1000);
		assertTrue(pane(tablet, "right") instanceof VnavPreferencesFragment);
	}

	@Test
	public void theHsiPfdAndSyntheticVisionPanesTakeTheMapsPlaceOrTheRightPane() throws Exception {
		// Fresh AHRS and ADS-B managers keep receiver state from earlier tests out of this one.
		// The terrain file is installed before the map starts, for the synthetic vision pane.
		TestHost.freshSingletons(AHRSManager.class, ADSBDataManager.class);
		TestHost.signedIn(true);
		Utility.installTerrain(new File("target/downloads/terrain_wa.zip"), null);
		// a receiver with an AHRS (on its Wi-Fi) lets the PFD button show
		TestHost.joinWifi("stratux");
		MapActivity map = MapScreen.start().get();
		map.findViewById(R.id.btnHsi).performClick();
		TestHost.elapse(300);
		assertTrue(pane(map, "left") instanceof HsiFragment);
		assertEquals(View.VISIBLE, map.findViewById(R.id.btnPfd).getVisibility());
		map.findViewById(R.id.btnPfd).performClick();
		TestHost.elapse(300);
		assertTrue(pane(map, "left") instanceof PfdFragment);
		map.findViewById(R.id.btnSynVis).performClick();
		TestHost.elapse(300);
		assertTrue(pane(map, "left") instanceof SVFragment);

		// Joining a different network before the tablet starts means this part runs without that
		// receiver.
		TestHost.joinWifi("home");
		MapActivity tablet = MapScreen.tablet().get();
		MapScreen.pick(tablet, R.id.mnuSplitScreen);
		tablet.findViewById(R.id.btnHsi).performClick();
		TestHost.elapse(300);
		// With split screen on, the HSI opens in the right pane and the map stays on the left.
		assertTrue(pane(tablet, "left") instanceof MapFragment);
		assertTrue(pane(tablet, "right") instanceof HsiFragment);
	}

	@Test
	public void theAutopilotButtonOfAnILevilReceiverSwitchesItsOutput() throws Exception {
		TestHost.freshSingletons(ADSBDataManager.class);
		TestHost.signedIn(true);
		// The autopilot button appears only with this receiver's network, and the fix is given
		// before the button is checked.
		TestHost.joinWifi("iLevil-2417");
		MapActivity map = MapScreen.start().get();
		TestHost.gpsFix(47.4502, -122.3088, 100, 0, 0);
		View button = map.findViewById(R.id.btnAutopilot);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertTrue(ADSBDataManager.getInstance().isAutopilotEnabled());
		HudView hud = (HudView) map.findViewById(R.id.hudView);
		Canvas canvas = new Canvas(Bitmap.createBitmap(hud.getWidth(), hud.getHeight(), Bitmap.Config.ARGB_8888));
		hud.draw(canvas);
		// The HUD draws "A/P ON" while the autopilot output is on.
		assertTrue(drawnText(canvas).contains("A/P ON"));
		button.performClick();
		assertFalse(ADSBDataManager.getInstance().isAutopilotEnabled());
	}

	@Test
	public void theRouteOpensItsScreenOnAPhoneAndThePaneBesideTheMapOnATablet() throws Exception {
		MapActivity map = MapScreen.phone().get();
		map.findViewById(R.id.btnQuickPlan).performClick();
		assertEquals(ActiveRouteActivity.class.getName(), started(map).getComponent().getClassName());

		MapActivity tablet = MapScreen.tablet().get();
		MapScreen.pick(tablet, R.id.mnuSplitScreen);
		// The right pane is removed with commitNow, so it is gone at once and the button has to
		// create the route pane itself.
		tablet.getFragmentManager().beginTransaction().remove(pane(tablet, "right")).commitNow();
		tablet.findViewById(R.id.btnQuickPlan).performClick();
		TestHost.elapse(1000);
		assertTrue(pane(tablet, "right") instanceof ActiveRouteFragmentV2);
		assertFalse(tablet.isFullScreen());
	}
}
