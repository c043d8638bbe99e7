/*
 * A dialog button listener that sets the ratePromptShown preference, the same key
 * RatePositiveListener writes, so the rate prompt stays hidden.
 */
package com.velterio.skynav;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * The rate prompt is not shown again.
 */
class DontShowAgainListener implements DialogInterface.OnClickListener {

	final MainMenuActivity activity;
	final SharedPreferences prefs;

	DontShowAgainListener(MainMenuActivity activity, SharedPreferences prefs) {
		this.activity = activity;
		this.prefs = prefs;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// commit writes to storage before it returns.
		prefs.edit().putBoolean("ratePromptShown", true).commit();
	}
}
