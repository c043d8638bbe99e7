/*
 * When its preference is clicked, it shows a toast telling the user to expect speech, then asks
 * the shared SpeechManager to speak a fixed test sentence.
 */
package com.velterio.skynav;

import android.preference.Preference;
import android.widget.Toast;

class AudioTestPreferenceListener implements Preference.OnPreferenceClickListener {

    final AudioAlertsPreferencesActivity activity;

    AudioTestPreferenceListener(AudioAlertsPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Toast.makeText(activity, "You should hear the audio alert now if everything is working correctly.",
                Toast.LENGTH_SHORT).show();
        SpeechManager.getInstance().speak("This is an audio test. If you can hear this the audio alerts are working correctly.");
        // Returning true marks the click as handled.
        return true;
    }
}
