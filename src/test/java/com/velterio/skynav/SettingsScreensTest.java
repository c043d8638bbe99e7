package com.velterio.skynav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.velterio.skynav.data.GpsTrackData;
import com.velterio.skynav.ui.gpstracks.ListGpsTracksActivity;
import com.velterio.skynav.ui.hsi.HsiActivity;
import com.velterio.skynav.ui.waypoints.QuickPlanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The settings sub-screens: audio alerts, track recording, weather, launcher shortcuts, help.
 */
@RunWith(AppTestRunner.class)
public class SettingsScreensTest {

	@Test
	public void theAudioTestIsSpoken() throws Exception {
		TestHost.signedIn(true);
		AudioAlertsPreferencesActivity screen = Robolectric.buildActivity(AudioAlertsPreferencesActivity.class).setup().get();
		TestHost.click(screen, "audioTest");
		assertEquals("You should hear the audio alert now if everything is working correctly.", ShadowToast.getTextOfLatestToast());
		// The speech engine reports that it is ready
		Field engine = SpeechManager.class.getDeclaredField("textToSpeech");
		engine.setAccessible(true);
		TextToSpeech tts = (TextToSpeech) engine.get(SpeechManager.getInstance());
		Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("This is an audio test. If you can hear this the audio alerts are working correctly.",
				Shadows.shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void tracksAreRecordedAtTheChosenSpacing() throws Exception {
		Application app = TestHost.signedIn(true);
		// The app's first screen starts the GPS
		Robolectric.buildActivity(MainActivity.class).setup();
		RecordingPreferencesActivity screen = Robolectric.buildActivity(RecordingPreferencesActivity.class).setup().get();
		TestHost.click(screen, "gpsTracks");
		assertEquals(ListGpsTracksActivity.class.getName(), TestHost.nextStarted(screen));

		TestHost.click(screen, "timeBetweenPoints");
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		Shadows.shadowOf(choices).clickOnItem(2);
		// The list closes itself through a runnable posted to its window, which the shadow window doesn't run
		choices.dismiss();
		TestHost.settle(0);
		assertEquals("10", PreferenceManager.getDefaultSharedPreferences(app).getString("timeBetweenPoints", ""));

		// Six fixes a second apart at 120 kt: the track starts, then one point per 10 s
		int before = new GpsTrackData().getAllTracks().size();
		long t = System.currentTimeMillis();
		for (int i = 0; i < 6; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(47.45 + i * 0.0005);
			fix.setLongitude(-122.31);
			fix.setSpeed(62f);
			fix.setBearing(0);
			fix.setTime(t + i * 1000);
			Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			TestHost.settle(50);
		}
		TestHost.settle(300);
		GpsTrackData tracks = new GpsTrackData();
		assertEquals(before + 1, tracks.getAllTracks().size());
		List<Location> points = tracks.getTrackPoints(tracks.getMostRecentTrackId());
		assertEquals(1, points.size());
	}

	@Test
	public void weatherAndTfrsUpdateOnRequest() throws Exception {
		TestHost.signedIn(true);
		// The app's first screen starts the weather and TFR updates
		Robolectric.buildActivity(MainActivity.class).setup();
		WxPreferencesActivity screen = Robolectric.buildActivity(WxPreferencesActivity.class).setup().get();
		TestHost.click(screen, "updateTfrsNow");
		assertEquals("Updating TFRs", ShadowToast.getTextOfLatestToast());
		TestHost.click(screen, "updateWxNow");
		assertEquals("Updating Weather", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launcherShortcutsOpenTheirScreens() throws Exception {
		Application app = TestHost.signedIn(true);
		LauncherShortcutsActivity screen = Robolectric.buildActivity(LauncherShortcutsActivity.class).setup().get();
		String[][] shortcuts = { { "quickPlan", "Quick Plan", QuickPlanActivity.class.getName() },
				{ "hsi", "HSI", HsiActivity.class.getName() } };
		for (String[] shortcut : shortcuts) {
			TestHost.click(screen, shortcut[0]);
			assertEquals("Created shortcut '" + shortcut[1] + "'", ShadowToast.getTextOfLatestToast());
			List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
			Intent install = sent.get(sent.size() - 1);
			assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
			assertEquals(shortcut[1], install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
			Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			// The launcher must find the screen the shortcut names
			assertNotNull(app.getPackageManager().resolveActivity(target, 0));
			assertEquals(shortcut[2], target.getComponent().getClassName());
		}
	}

	@Test
	public void helpOpensTheManualAndTheForum() throws Exception {
		TestHost.signedIn(true);
		HelpMenuActivity screen = Robolectric.buildActivity(HelpMenuActivity.class).setup().get();
		TestHost.click(screen, "help");
		Intent manual = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, manual.getAction());
		assertEquals("https://www.manuals.example/help/UserManual.pdf", manual.getDataString());
		TestHost.click(screen, "forum");
		Intent forum = Shadows.shadowOf(screen).getNextStartedActivity();
		assertTrue(forum.getDataString().startsWith("https://"));
	}
}
