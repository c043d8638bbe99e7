/*
 * Preference click handler that calls Utility.setAltimeter, passing the preferences activity it
 * was built with.
 */
package com.velterio.skynav;

import android.preference.Preference;

class AltimeterPreferenceClickListener implements Preference.OnPreferenceClickListener {

	private final PreferencesActivity activity;
	
	AltimeterPreferenceClickListener(PreferencesActivity activity) {
		this.activity = activity;
	}
	
	public boolean onPreferenceClick(Preference preference) {
		Utility.setAltimeter(activity);
		// Returning true tells the framework the click was handled.
		return true;
	}
}
