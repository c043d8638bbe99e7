/*
 * Listener for the rate prompt's positive button. It stores ratePromptShown, as
 * DontShowAgainListener does, and opens the store page for this app's package.
 */
package com.velterio.skynav;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens the app's store page to rate it; the prompt is not shown again.
 */
class RatePositiveListener implements DialogInterface.OnClickListener {

	final MainMenuActivity activity;
	final SharedPreferences prefs;

	RatePositiveListener(MainMenuActivity activity, SharedPreferences prefs) {
		this.activity = activity;
		this.prefs = prefs;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Written before the store is opened, so the prompt stays off even when opening fails.
		prefs.edit().putBoolean("ratePromptShown", true).commit();
		try {
			// The link is built from getPackageName, so it follows whatever package is installed.
			// No NEW_TASK flag is needed because an activity starts it.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		} catch (Exception ex) {
			Toast.makeText(activity, "Error: Could not open the Play Store", Toast.LENGTH_LONG).show();
		}
	}
}
