package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;
import android.util.Log;

import com.velterio.skynav.ui.downloads.SelectUpdatesActivity;

/**
 * Off the UI thread: asks the server whether the installed data has updates and shows the answer
 * on the menu's entry, which then opens the update screen.
 */
class UpdateCheckTask implements Runnable {

	final MainMenuActivity activity;
	final Preference preference;

	UpdateCheckTask(MainMenuActivity activity, Preference preference) {
		this.activity = activity;
		this.preference = preference;
	}

	@Override
	public void run() {
		boolean available = false;
		boolean failed = false;
		try {
			available = new DownloadComponent().areUpdatesAvailable();
		} catch (Exception e) {
			Log.e("SkyNav", e.toString());
			failed = true;
		}
		final boolean updates = available;
		final boolean error = failed;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (error) {
					preference.setTitle("Update Check Failed");
					preference.setSummary("Could not check for data updates");
					preference.setIntent(null);
					return;
				}
				preference.setTitle(updates ? "Data Updates Available" : "Data Up To Date");
				preference.setSummary(updates ? "Tap to download the updates" : "All installed data is current");
				preference.setIntent(updates ? new Intent(activity, SelectUpdatesActivity.class) : null);
			}
		});
	}
}
