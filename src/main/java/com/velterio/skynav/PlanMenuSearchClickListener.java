/*
 * Preference click handler that starts the activity's search unless the trial has expired; every
 * click is reported as handled.
 */
package com.velterio.skynav;

import android.preference.Preference;

class PlanMenuSearchClickListener implements Preference.OnPreferenceClickListener
{
	PlanMenuActivity activity;

	PlanMenuSearchClickListener (PlanMenuActivity activity) { this.activity = activity; }


	public boolean onPreferenceClick (Preference preference)
	{
		if (activity.isTrialExpired())
			return true;

		this.activity.onSearchRequested();

		return true;
	}
}
