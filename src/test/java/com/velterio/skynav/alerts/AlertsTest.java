/*
 * Checks alerts drawn as overlay windows over the map and spoken through text-to-speech. openMap
 * sets up overlays, Bluetooth and fresh AlertManager and SpeechManager singletons, stores the
 * Bluetooth address and the transponder-warning preference, opens the map and readies the speech
 * engine. Tests then feed a message over the shadow Bluetooth link, GPS fixes or an update check,
 * and look for an alert through shownAlert or read the last spoken text.
 */
package com.velterio.skynav.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.ShadowBluetoothLink;
import com.velterio.skynav.SpeechManager;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.ui.downloads.SelectUpdatesActivity;
import com.velterio.skynav.ui.map.MapActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

import standin.DownloadsService;
import standin.ZaonXrx;

/**
 * Alerts shown over the app and spoken while flying.
 */
@RunWith(AppTestRunner.class)
public class AlertsTest {

	/**
	 * Saved as the preference and used to find the shadow link, so the two match.
	 */
	private static final String ZAON_ADDRESS = "00:0A:DB:00:17:05";

	private ActivityController<MapActivity> map;

	/** The app as started, with overlays allowed and the speech engine up, on the map. */
	private Application openMap(String zaonAddress) throws Exception {
		// Overlays must be allowed, because alerts are added as windows over the app.
		TestHost.allowOverlays();
		TestHost.bluetoothOn();
		// as a new process makes them, MainActivity first
		TestHost.freshSingletons(AlertManager.class, SpeechManager.class);
		Application app = TestHost.signedIn(true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("zaonBTAddress", zaonAddress)
				.putBoolean("xpdrWarning", true).commit();
		map = TestHost.open(MapActivity.class, null);
		// The engine is made ready after the map opens, so the speech from the fixes that follow
		// is heard.
		TestHost.speechEngineReady();
		return app;
	}

	@After
	public void leaveTheMap() {
		TestHost.leave();
	}

	/** The alert window's view with the given title, null when none is shown. */
	public static View shownAlert(String title) {
		WindowManager windows = (WindowManager) Application.getInstance().getSystemService(Context.WINDOW_SERVICE);
		// Looks through every window the app has added, because an alert is its own window and not
		// part of the map's view tree.
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
			TextView shown = window.findViewById(R.id.lblTitle);
			// Only an alert whose title is visible counts, so a dismissed alert that is still
			// attached is not returned.
			if (shown != null && shown.isShown() && shown.getText().toString().equals(title)) {
				// Goes two levels up from the title to the alert's root view, which takes the tap
				// and holds lblAge.
				return (View) shown.getParent().getParent();
			}
		}
		return null;
	}

	@Test
	public void aSilentTransponderIsWarnedOfOnceUntilTapped() throws Exception {
		openMap(ZAON_ADDRESS);
		// The message is written into the transponder link before any fix, so the app knows the
		// transponder state when the take-off fixes arrive.
		new ZaonXrx(ShadowBluetoothLink.linkTo(ZAON_ADDRESS).getInputStreamFeeder()).send(null);
		TestHost.settle(200);
		// taking off: faster than 20 m/s
		TestHost.gpsFix(47.50, -122.30, 200, 40, 160);
		TestHost.gpsFix(47.49, -122.30, 250, 45, 160);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View alert = shownAlert("TRANSPONDER WARNING");
		assertNotNull(alert);
		// The age is counted from when the alert was raised, so it shows 0 min right after it
		// appears.
		assertEquals("0 min", ((TextView) alert.findViewById(R.id.lblAge)).getText().toString());

		// Tapping the alert dismisses it.
		alert.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(shownAlert("TRANSPONDER WARNING"));
		TestHost.gpsFix(47.48, -122.30, 300, 50, 160);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// A further fast fix does not raise the warning again after it was tapped.
		assertNull(shownAlert("TRANSPONDER WARNING"));
	}

	@Test
	public void anObstacleNearTheFlightPathIsSpoken() throws Exception {
		// An empty address means no transponder link is opened.
		openMap("");
		// half a mile north of the 330 ft building downtown, at about 700 ft above the sea
		TestHost.gpsFix(47.6135, -122.3306, 191, 50, 180);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals("Obstacle. 330 feet. 0.5 miles.", Shadows.shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void dataUpdatesAreOfferedOverTheMap() throws Exception {
		// Clears the auto-update state so the update offer can be shown in this test.
		DownloadsService.resetAutoUpdates();
		openMap("");
		// Gives the update check time to finish and raise its alert.
		TestHost.settle(1000);
		View alert = shownAlert("Data Updates Available");
		assertNotNull(alert);
		alert.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The tap starts the update selection screen on top of the map.
		assertTrue(TestHost.follow(map.get()) instanceof SelectUpdatesActivity);
	}
}
