/*
 * A change listener for the flight-tracking checkbox. It vetoes turning tracking on when Utility
 * reports that Google Play services are not installed.
 */
package com.velterio.skynav;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

/**
 * Flight tracking sends positions through Google Play services, so it can be turned on only where
 * they are installed.
 */
class FlightTrackingChangeListener implements Preference.OnPreferenceChangeListener {

	final PreferencesActivity activity;
	final CheckBoxPreference preference;

	FlightTrackingChangeListener(PreferencesActivity activity, CheckBoxPreference preference) {
		this.activity = activity;
		this.preference = preference;
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		// Only a change to true is checked, so turning tracking off is always accepted. Returning
		// false leaves both the stored value and the checkbox as they were.
		if ((Boolean) newValue && !Utility.isGooglePlayServiceInstalled()) {
			Toast.makeText(activity, "Flight tracking requires Google Play services", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
}
