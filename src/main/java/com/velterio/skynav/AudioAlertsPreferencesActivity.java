/*
 * Loads the audio alert settings from R.xml.audio_settings and passes clicks on the audioTest
 * entry to AudioTestPreferenceListener.
 */
package com.velterio.skynav;

import android.os.Bundle;

public class AudioAlertsPreferencesActivity extends CustomTitlePreferenceActivity {
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.audio_settings);
	 	this.getListView().setCacheColorHint(0);
	 	
	 	findPreference("audioTest").setOnPreferenceClickListener(new AudioTestPreferenceListener(this));
	}
}
