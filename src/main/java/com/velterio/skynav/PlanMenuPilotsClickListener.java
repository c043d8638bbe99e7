/*
 * Opens the pilot list screen on tap unless the plan menu activity reports that its trial has
 * expired.
 */
package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;

import com.velterio.skynav.ui.duats.ListPilotsActivity;

class PlanMenuPilotsClickListener implements Preference.OnPreferenceClickListener {

	final PlanMenuActivity activity;
	
	PlanMenuPilotsClickListener(PlanMenuActivity activity) {
		this.activity = activity;
	}
	
	public boolean onPreferenceClick(Preference preference) {
		if (activity.isTrialExpired()) {
			// An expired trial still returns true, so the tap is consumed without opening
			// anything.
			return true;
		}
		
		Intent intent = new Intent(activity, ListPilotsActivity.class);
		activity.startActivity(intent);
		return true;
	}

}
