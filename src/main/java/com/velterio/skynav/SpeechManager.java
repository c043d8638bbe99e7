package com.velterio.skynav;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Speaks the audio alerts through the platform's text to speech engine. Text given before the
 * engine is ready is spoken once it is.
 */
public class SpeechManager implements TextToSpeech.OnInitListener {

	private static SpeechManager instance;

	private final TextToSpeech textToSpeech;
	private boolean ready = false;
	private String pendingText;

	private SpeechManager() {
		textToSpeech = new TextToSpeech(Application.getInstance(), this);
	}

	public static synchronized SpeechManager getInstance() {
		if (instance == null) {
			instance = new SpeechManager();
		}
		return instance;
	}

	@Override
	public synchronized void onInit(int status) {
		ready = status == TextToSpeech.SUCCESS;
		if (ready) {
			textToSpeech.setLanguage(Locale.US);
			if (pendingText != null) {
				speak(pendingText);
				pendingText = null;
			}
		}
	}

	/**
	 * Replaces whatever is being spoken with the given text.
	 */
	public synchronized void speak(String text) {
		if (!ready) {
			pendingText = text;
			return;
		}
		textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}
}
