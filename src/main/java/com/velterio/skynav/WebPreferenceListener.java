package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.velterio.skynav.ui.lmfss.WebActivity;

/**
 * Listener to handle clicks of the "web" option
 */

class WebPreferenceListener implements OnPreferenceClickListener {
	final PlanMenuActivity activity;

	/**
	 * Ctor
	 * @param activity	The preferences activity
	 */	
	WebPreferenceListener(PlanMenuActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning true consumes the click even when nothing is opened because the trial expired.
		if(this.activity.isTrialExpired()) {
			return true;
		}
		Intent intent = new Intent(activity,WebActivity.class);
		activity.startActivity(intent);
		return true;
	}
}
