/*
 * Tests the screens the map menu opens. The settings screen names the four HUD corners and keeps a
 * corner the user picks. Each box of the layers screen writes its preference, and the map's
 * overlays follow those preferences once the map resumes. The track log is cleared after
 * confirmation, and the airport filter is saved and read back on the next start of the app.
 * layers() stands in for Android's handover between the map and the layers screen; @After closes
 * the screens each test started.
 */
package com.velterio.skynav.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.ui.map.overlays.OverlayFactory;
import com.velterio.skynav.ui.map.overlays.OverlayFactory.MapLayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens the map's own menu opens: its settings and its layers, with the track log and the
 * airport filter reached from the layers.
 */
@RunWith(AppTestRunner.class)
public class MapSettingsTest {

	@After
	public void leaveTheScreens() {
		MapScreen.leave();
	}

	/** The layers screen as the map's menu opens it on a phone, the map paused beneath. */
	private static Activity layers(ActivityController<MapActivity> map) throws Exception {
		// Picking the menu item only records an intent. The test checks that intent, then pauses
		// the map as Android would when another screen covers it, and starts the layers screen
		// from it.
		MapScreen.pick(map.get(), R.id.mnuXMLayers);
		Intent opened = Shadows.shadowOf(map.get()).getNextStartedActivity();
		assertEquals(MapLayerActivity.class.getName(), opened.getComponent().getClassName());
		map.pause();
		return MapScreen.open(MapLayerActivity.class, opened).get();
	}

	@Test
	public void theMapSettingsNameTheHudCornersAndKeepAPickedOne() throws Exception {
		MapActivity map = MapScreen.phone().get();
		MapScreen.pick(map, R.id.mnuPrefs);
		MapPreferencesActivity settings = (MapPreferencesActivity) MapScreen.follow(map);
		// These are the summaries of the four HUD corner items before any choice is made.
		assertEquals("Ground Speed", settings.findPreference("tlItem").getSummary());
		assertEquals("Track", settings.findPreference("trItem").getSummary());
		assertEquals("Distance to Next", settings.findPreference("blItem").getSummary());
		assertEquals("ETE Next", settings.findPreference("brItem").getSummary());

		TestHost.click(settings, "blItem");
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = choices.getListView();
		// Clicking row 0 of the choice list stores 0 for "blItem", and the item's summary then
		// names that choice.
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, items.getAdapter().getItemId(0));
		// the list closes its dialog through a post to the dialog's window, which Robolectric's
		// window doesn't run: closed here as Android closes it
		choices.dismiss();
		TestHost.elapse(100);
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(settings).getInt("blItem", -1));
		assertEquals("Altitude", settings.findPreference("blItem").getSummary());
	}

	/** Each box of the layers screen, the setting it writes and the map layer that follows it. */
	private static final Object[][] BOXES = {
		{ R.id.chkBaseMap, "layer_showBaseMap", MapLayer.BASE_MAP },
		{ R.id.chkTerrainMap, "layer_showTerrainMap", MapLayer.TERRAIN_MAP },
		{ R.id.chkTraffic, "layer_showTrafficAlerts", MapLayer.TRAFFIC },
		{ R.id.chkObstacles, "layer_showObstacles", MapLayer.OBSTACLES },
		{ R.id.chkBreadcrumbs, "layer_showBreadcrumbs", MapLayer.BREADCRUMBS },
		{ R.id.chkTerrainWarnings, "layer_showTerrainWarnings", MapLayer.TERRAIN_WARNINGS },
		{ R.id.chkAirports, "layer_showAirports", MapLayer.AIRPORTS },
		{ R.id.chkAirspace, "layer_showAirspace", MapLayer.AIRSPACE },
		{ R.id.chkNavaids, "layer_showNavaids", MapLayer.NAVAIDS },
		{ R.id.chkIntersections, "layer_showIxns", MapLayer.INTERSECTIONS },
		// the map has no layer of cities (nor of the visible satellite below) to follow these
		{ R.id.chkCities, "layer_showCities", null },
		{ R.id.chkUserWaypoints, "layer_showUserWpts", MapLayer.USER_WAYPOINTS },
		{ R.id.chkNEXRAD, "layer_showNEXRAD", MapLayer.NEXRAD },
		{ R.id.chkSatIR, "layer_showSatIR", MapLayer.IR_SATELLITE },
		{ R.id.chkSatVIS, "layer_showSatVIS", null },
		{ R.id.chkMETARs, "layer_showMetars", MapLayer.METARS },
		{ R.id.chkSierraAIRMETs, "layer_showSierraAirmets", MapLayer.AIRMET_SIERRA },
		{ R.id.chkTangoAIRMETs, "layer_showTangoAirmets", MapLayer.AIRMET_TANGO },
		{ R.id.chkZuluAIRMETs, "layer_showZuluAirmets", MapLayer.AIRMET_ZULU },
		{ R.id.chkSIGMETs, "layer_showSigmets", MapLayer.SIGMETS },
		{ R.id.chkActiveAirsigmets, "layer_activeAirsigmets", null },
		{ R.id.chkTFRs, "layer_showTFR", MapLayer.TFRS },
		{ R.id.chkCapGrid, "layer_showCapGrid", MapLayer.CAP_GRID },
	};

	@Test
	public void eachLayerBoxWritesItsSettingAndTheMapFollows() throws Exception {
		ActivityController<MapActivity> map = MapScreen.phone();
		OverlayFactory overlays = ((MapFragment) map.get().getFragmentManager().findFragmentByTag("left")).mapView.getOverlayFactory();

		Activity layers = layers(map);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(layers);
		// Each box is clicked once. The default passed to getBoolean is the old state, so the
		// assertion fails unless the key was actually written with the new state.
		for (Object[] box : BOXES) {
			CheckBox check = (CheckBox) layers.findViewById((Integer) box[0]);
			boolean was = check.isChecked();
			check.performClick();
			assertEquals(box[1].toString(), !was, prefs.getBoolean(box[1].toString(), was));
		}
		// the base map and terrain, infrared and visible satellite, each exclude the other
		assertFalse(((CheckBox) layers.findViewById(R.id.chkBaseMap)).isChecked());
		assertFalse(prefs.getBoolean("layer_showBaseMap", true));
		assertFalse(((CheckBox) layers.findViewById(R.id.chkSatIR)).isChecked());
		assertFalse(prefs.getBoolean("layer_showSatIR", true));
		// "all TFRs" is kept as its opposite, "show all"
		boolean activeOnly = ((CheckBox) layers.findViewById(R.id.chkAllTFRs)).isChecked();
		layers.findViewById(R.id.chkAllTFRs).performClick();
		// Passing !activeOnly as the default makes the assertion prove the key was written.
		assertEquals(activeOnly, prefs.getBoolean("layer_showAllTFR", !activeOnly));

		layers.finish();
		// The map resumes after the layers screen finishes, and the 500 ms wait lets it reread the
		// preferences before the overlays are checked.
		map.resume();
		TestHost.elapse(500);
		for (Object[] box : BOXES) {
			if (box[2] != null) {
				// A missing key counts as false here, the same default the box check below uses.
				assertEquals(box[2].toString(), prefs.getBoolean(box[1].toString(), false), overlays.isOverlayEnabled((MapLayer) box[2]));
			}
		}

		// the boxes show what was kept
		Activity again = layers(map);
		for (Object[] box : BOXES) {
			assertEquals(box[1].toString(), prefs.getBoolean(box[1].toString(), false),
					((CheckBox) again.findViewById((Integer) box[0])).isChecked());
		}
	}

	@Test
	public void theTrackLogIsClearedOnceConfirmed() throws Exception {
		ActivityController<MapActivity> map = MapScreen.phone();
		// A single fix is expected to leave exactly one breadcrumb in the application's log.
		TestHost.gpsFix(47.45, -122.31, 100, 50, 0);
		assertEquals(1, Application.getInstance().getBreadcrumbs().getBreadcrumbs().length);
		Activity layers = layers(map);
		layers.findViewById(R.id.btnClearBreadcrumbs).performClick();
		// The confirmation dialog is only looked up after this settle, once it is showing.
		TestHost.settle(100);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Clear Track Log", ((TextView) confirm.findViewById(R.id.txtTitle)).getText().toString());
		confirm.findViewById(R.id.btnAccept).performClick();
		// The log is empty straight after Accept, with no wait.
		assertEquals(0, Application.getInstance().getBreadcrumbs().getBreadcrumbs().length);
	}

	@Test
	public void theAirportFilterIsSavedAndRestoredOnTheNextStart() throws Exception {
		ActivityController<MapActivity> map = MapScreen.phone();
		Activity layers = layers(map);
		layers.findViewById(R.id.btnAirportFilter).performClick();
		Activity filter = MapScreen.follow(layers);
		assertTrue(filter instanceof AirportFilterSettingsActivity);
		// Private airports included and any surface are the defaults the filter screen shows.
		assertTrue(((CheckBox) filter.findViewById(R.id.chkPrivateAirports)).isChecked());
		assertTrue(((RadioButton) filter.findViewById(R.id.rbSurfaceAny)).isChecked());
		filter.findViewById(R.id.chkPrivateAirports).performClick();
		filter.findViewById(R.id.chkHeliports).performClick();
		((RadioButton) filter.findViewById(R.id.rbSurfaceHard)).setChecked(true);
		((EditText) filter.findViewById(R.id.txtMinRwyLength)).setText("5000");
		filter.findViewById(R.id.btnSave).performClick();
		// Saving closes the filter screen.
		assertTrue(filter.isFinishing());

		// the next start of the app, with the filters as a new process has them
		AirportData.includeNonPublic = true;
		AirportData.includeHeliports = false;
		AirportData.surfaceFilter = AirportData.FILTER_ANY_SURFACE;
		AirportData.minRunwayLength = -1;
		// initApplication reads the saved filter back into AirportData's static fields. The
		// hard-surface choice comes back as 1 and the typed length as 5000.
		Application.getInstance().initApplication();
		assertFalse(AirportData.includeNonPublic);
		assertTrue(AirportData.includeHeliports);
		assertEquals(1, AirportData.surfaceFilter);
		assertEquals(5000, AirportData.minRunwayLength);

		// A plain start of the filter screen shows the saved length and surface.
		Activity shown = MapScreen.open(AirportFilterSettingsActivity.class, null).get();
		assertEquals("5000", ((EditText) shown.findViewById(R.id.txtMinRwyLength)).getText().toString());
		assertTrue(((RadioButton) shown.findViewById(R.id.rbSurfaceHard)).isChecked());
		// The static fields outlive the test in the same JVM, so they are set back to the values a
		// new process has, and later tests start from them.
		AirportData.includeNonPublic = true;
		AirportData.includeHeliports = false;
		AirportData.surfaceFilter = AirportData.FILTER_ANY_SURFACE;
		AirportData.minRunwayLength = -1;
	}
}
