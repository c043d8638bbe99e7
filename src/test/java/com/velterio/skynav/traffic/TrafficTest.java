/*
 * Checks traffic targets from two kinds of receiver and the spoken alerts they raise. For GDL90,
 * openMap makes the Wi-Fi ADS-B receiver the position source, opens the map and readies speech. A
 * Gdl90Receiver then sends an ownship report, one traffic report and a second ownship report
 * before settling. For ZaonXrx, targets arrive over Bluetooth already relative to the aircraft,
 * and closing the link clears them. The singletons holding targets and speech are rebuilt before
 * each test, so nothing carries over.
 */
package com.velterio.skynav.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.ShadowBluetoothLink;
import com.velterio.skynav.SpeechManager;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.adsb.ADSBDataManager;
import com.velterio.skynav.ui.map.MapActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.OutputStream;
import java.util.List;

import standin.Gdl90Receiver;
import standin.ZaonXrx;

/**
 * Traffic from the receivers: the targets' range, relative altitude and bearing, and the alerts
 * spoken for the nearest.
 */
@RunWith(AppTestRunner.class)
public class TrafficTest {

	private static final String ZAON_ADDRESS = "00:0A:DB:00:17:02";

	/** The map, with the ADS-B receiver on Wi-Fi as the position source. */
	private Application openMap() throws Exception {
		// Fresh instances keep targets and speech state from earlier tests out of this one.
		TestHost.freshSingletons(TrafficManager.class, SpeechManager.class, ADSBDataManager.class);
		Application app = TestHost.signedIn(true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("adsbGps", true).commit();
		// The ADS-B source is reached over Wi-Fi, so the device joins the receiver's network
		// before the map opens.
		TestHost.joinWifi("stratux");
		TestHost.open(MapActivity.class, null);
		// Marks the speech engine ready, so alerts reach the TextToSpeech instance.
		TestHost.speechEngineReady();
		TestHost.settle(300);
		return app;
	}

	private static String spoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Null when no TextToSpeech was ever created; otherwise the last text it was asked to
		// speak.
		return tts == null ? null : Shadows.shadowOf(tts).getLastSpokenText();
	}

	/** The receiver's ownship flying east and a target 1.2 miles east of it, 500 ft above. */
	private static void targetAhead() throws Exception {
		// The receiver is closed only after the 500 ms settle, once the app has taken in all three
		// reports.
		try (Gdl90Receiver receiver = new Gdl90Receiver(4000)) {
			receiver.ownship(0xA00001, 47.60, -122.30, 2975, 3000, 120, 90);
			// 0.0296° of longitude at 47.6° is 0.0296 × cos 47.6° × 60 ≈ 1.2 nautical miles east,
			// and 3500 against the ownship's 3000 is 500 ft above, hence high.
			receiver.traffic(0xA12345, "N12345", 47.60, -122.2704, 3500, 110, 0, 270);
			receiver.ownship(0xA00001, 47.60, -122.30, 2975, 3000, 120, 90);
			TestHost.settle(500);
		}
	}

	@After
	public void leaveTheMap() {
		TestHost.leave();
	}

	@Test
	public void aCloseTargetIsSpokenAsAnAlert() throws Exception {
		openMap();
		targetAhead();
		String alert = spoken();
		// Only the phrasing, the word high and the 1.2-mile range are fixed here; any clock
		// position is accepted.
		assertTrue(alert, alert.matches("Traffic alert! \\d+ o'clock high\\. 1\\.2 miles\\."));
	}

	@Test
	public void mutedAlertsAreNotSpoken() throws Exception {
		Application app = openMap();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableAudioAlerts", false).commit();
		targetAhead();
		// The target is still tracked; only the voice is off, so nothing is spoken.
		assertEquals(1, TrafficManager.getInstance().getTargets().size());
		assertNull(spoken());
	}

	@Test
	public void aTargetBehindOnTheLeftIsSpokenAtEightOClock() throws Exception {
		openMap();
		try (Gdl90Receiver receiver = new Gdl90Receiver(4000)) {
			receiver.ownship(0xA00001, 47.60, -122.30, 2975, 3000, 120, 350);
			// The target lies 0.0128° south and 0.0159° west, about 1.0 nm away at roughly 220°
			// true. Relative to heading 350 that is 230°, and 230 / 30 ≈ 7.7, which rounds to 8
			// o'clock.
			receiver.traffic(0xA12345, "N12345", 47.5872, -122.3159, 3500, 110, 0, 350);
			receiver.ownship(0xA00001, 47.60, -122.30, 2975, 3000, 120, 350);
			TestHost.settle(500);
		}
		String alert = spoken();
		assertTrue(alert, alert.startsWith("Traffic alert! 8 o'clock high."));
	}

	@Test
	public void aZaonReceiverGivesTargetsRelativeToTheAircraft() throws Exception {
		TestHost.bluetoothOn();
		TestHost.freshSingletons(TrafficManager.class, SpeechManager.class);
		Application app = TestHost.signedIn(true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("zaonBTAddress", ZAON_ADDRESS).commit();
		TestHost.open(MapActivity.class, null);
		TestHost.speechEngineReady();
		OutputStream link = ShadowBluetoothLink.linkTo(ZAON_ADDRESS).getInputStreamFeeder();
		// The target is sent with range 1.0, relative altitude 300 and bearing 90, climbing, under
		// transponder code 4521.
		new ZaonXrx(link).send("4521", new ZaonXrx.Target(1.0, 300, 90, true, false));
		TestHost.settle(300);

		List<TrafficTarget> targets = TrafficManager.getInstance().getTargets();
		assertEquals(1, targets.size());
		TrafficTarget target = targets.get(0);
		assertEquals(1.0f, target.rangeMiles, 0);
		assertEquals(300, target.relativeAltitude);
		assertEquals(90, target.bearing);
		assertTrue(target.climbing);
		assertEquals("4521", ZaonManager.getInstance().getTransponderCode());
		// A range of exactly 1.0 is spoken as the singular 1 mile.
		assertTrue(spoken(), spoken().matches("Traffic alert! \\d+ o'clock high\\. 1 mile\\."));

		// the receiver is switched off
		link.close();
		TestHost.settle(300);
		// Closing the link removes the target and resets the transponder code to UNKNOWN.
		assertEquals(0, TrafficManager.getInstance().getTargets().size());
		assertEquals("UNKNOWN", ZaonManager.getInstance().getTransponderCode());
	}
}
