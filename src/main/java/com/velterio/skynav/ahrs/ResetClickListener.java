/*
 * Handles the settings screen's reset button: calls AHRSManager.reset, then resetAhrs, in that
 * order, and confirms with a short toast.
 */
package com.velterio.skynav.ahrs;

import android.preference.Preference;
import android.widget.Toast;

class ResetClickListener implements Preference.OnPreferenceClickListener {

	private final AhrsPreferencesActivity activity;

	ResetClickListener(AhrsPreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Rebuilds the internal filter and restarts its warm-up; the level offsets are kept.
		AHRSManager.getInstance().reset();
		AHRSManager.getInstance().resetAhrs();
		Toast.makeText(activity, "AHRS reset", Toast.LENGTH_SHORT).show();
		// True tells the preference framework the click was handled.
		return true;
	}

}
