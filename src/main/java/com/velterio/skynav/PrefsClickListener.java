/*
 * A main-menu preference click listener that starts PreferencesActivity and returns true to mark
 * the click handled.
 */
package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;

/**
 * Opens the settings.
 */
class PrefsClickListener implements Preference.OnPreferenceClickListener {

	final MainMenuActivity activity;

	PrefsClickListener(MainMenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.startActivity(new Intent(activity, PreferencesActivity.class));
		return true;
	}
}
