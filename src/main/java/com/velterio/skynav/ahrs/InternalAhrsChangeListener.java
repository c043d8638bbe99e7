/*
 * Guards the internal AHRS checkbox: switching it on shows the disclaimer and refuses the change,
 * while switching it off marks the AHRS unavailable and lets the box clear.
 */
package com.velterio.skynav.ahrs;

import android.preference.Preference;

class InternalAhrsChangeListener implements Preference.OnPreferenceChangeListener {

	private final AhrsPreferencesActivity activity;

	InternalAhrsChangeListener(AhrsPreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if ((Boolean) newValue) {
			// Turned on only through the disclaimer's "I Agree" (AgreeClickListener).
			activity.showDisclaimer();
			// False keeps the box unticked while the disclaimer is open.
			return false;
		}
		AHRSManager.getInstance().setIsAvailable(false);
		return true;
	}

}
