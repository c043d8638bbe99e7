/*
 * On tap, resets the shared ZaonManager using the held activity and then has the activity refresh
 * its status message.
 */
package com.velterio.skynav;

import android.preference.Preference;

import com.velterio.skynav.traffic.ZaonManager;

class ZaonResetClickListener implements Preference.OnPreferenceClickListener {

	private final ZaonPreferencesActivity activity;
	
	ZaonResetClickListener(ZaonPreferencesActivity activity) {
		this.activity = activity;
	}
	
	public boolean onPreferenceClick(Preference preference) {
		ZaonManager.getInstance().reset(activity, 6, 2500, false);
		activity.setStatusMessage();
		return true;
	}

}
