/*
 * Checks two settings sub-screens: the audio test row shows its toast and, once the speech engine
 * reports that it is ready, speaks its test sentence; the help rows start view intents for the
 * manual and the forum.
 */
package com.velterio.skynav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * The settings sub-screens: audio alerts, help.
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
		// The spoken text is read only after the listener has been called with SUCCESS, the point
		// at which a real engine would be usable.
		Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("This is an audio test. If you can hear this the audio alerts are working correctly.",
				Shadows.shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void helpOpensTheManualAndTheForum() throws Exception {
		TestHost.signedIn(true);
		HelpMenuActivity screen = Robolectric.buildActivity(HelpMenuActivity.class).setup().get();
		TestHost.click(screen, "help");
		// getNextStartedActivity removes the intent it returns, so the call after the second click
		// sees the forum intent and not the manual again.
		Intent manual = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, manual.getAction());
		assertEquals("https://www.manuals.example/help/UserManual.pdf", manual.getDataString());
		TestHost.click(screen, "forum");
		Intent forum = Shadows.shadowOf(screen).getNextStartedActivity();
		// For the forum only the scheme of the address is checked.
		assertTrue(forum.getDataString().startsWith("https://"));
	}
}
