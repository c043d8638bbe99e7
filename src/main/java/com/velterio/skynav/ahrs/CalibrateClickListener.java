/*
 * Handles the settings screen's calibrate button by asking AHRSManager to take the present
 * attitude as level, then confirms with a short toast.
 */
package com.velterio.skynav.ahrs;

import android.preference.Preference;
import android.widget.Toast;

class CalibrateClickListener implements Preference.OnPreferenceClickListener {

	private final AhrsPreferencesActivity activity;

	CalibrateClickListener(AhrsPreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The present attitude becomes level.
		AHRSManager.getInstance().calibrateLevelAttitude(activity);
		Toast.makeText(activity, "Level attitude calibrated", Toast.LENGTH_SHORT).show();
		// True tells the preference framework the click was handled.
		return true;
	}

}
