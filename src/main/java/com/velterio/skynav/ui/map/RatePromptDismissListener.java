/*
 * Handles the dismiss button of the rating prompt. It only stores the "ratePromptShown" flag, so
 * the prompt is marked as shown, the same as after rating.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class RatePromptDismissListener implements DialogInterface.OnClickListener {
	final MapActivity activity;
	final SharedPreferences preferences;
	
	RatePromptDismissListener(MapActivity activity, SharedPreferences preferences) {
		this.activity = activity;
		this.preferences = preferences;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Intentional no-op besides the ratePromptShown flag update
		preferences.edit().putBoolean("ratePromptShown", true).commit();
	}
}
