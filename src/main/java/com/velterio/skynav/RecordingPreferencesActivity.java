/*
 * Loads the recording settings screen and links its GPS tracks entry to the track list. The
 * entry's key must exist in recording_settings, or the lookup returns null.
 */
package com.velterio.skynav;

import android.os.Bundle;
import android.preference.Preference;

public class RecordingPreferencesActivity extends CustomTitlePreferenceActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.recording_settings);
		getListView().setCacheColorHint(0);

		final Preference gpsTracks = findPreference("gpsTracks");
		gpsTracks.setOnPreferenceClickListener(new GpsTracksClickListener(this));
	}

}
