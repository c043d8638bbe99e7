/*
 * A main-menu preference click listener that starts MyDownloadsActivity3 from the menu activity.
 */
package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;

import com.velterio.skynav.ui.downloads.MyDownloadsActivity3;

/**
 * Opens the data catalogue.
 */
class DownloadsClickListener implements Preference.OnPreferenceClickListener {

	final MainMenuActivity activity;

	DownloadsClickListener(MainMenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.startActivity(new Intent(activity, MyDownloadsActivity3.class));
		// Returning true marks the click as handled, so the preference runs no default action of
		// its own.
		return true;
	}
}
