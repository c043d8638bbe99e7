package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.velterio.skynav.ui.duats.FileAndBriefActivity;

/**
 * Listener to handle clicks of the "file and brief" option
 */

class FileAndBriefPreferenceListener implements OnPreferenceClickListener {
	final PlanMenuActivity activity;

	/**
	 * Ctor
	 * @param activity	The preferences activity
	 */	
	FileAndBriefPreferenceListener(PlanMenuActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning true marks the click as handled, so when the trial has expired nothing opens.
		if(this.activity.isTrialExpired()) {
			return true;
		}
		Intent intent = new Intent(activity,FileAndBriefActivity.class);
		activity.startActivity(intent);
		return true;
	}
}
