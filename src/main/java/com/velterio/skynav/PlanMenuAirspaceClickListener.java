/*
 * Preference click handler that opens CustomAirspaceActivity unless the trial has expired.
 */
package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;

class PlanMenuAirspaceClickListener implements Preference.OnPreferenceClickListener
{
	PlanMenuActivity activity;

	PlanMenuAirspaceClickListener (PlanMenuActivity activity)
	{
		this.activity = activity;
	}

	public boolean onPreferenceClick (Preference preference)
	{
		// Returning true marks the click as handled even when nothing opens.
		if (this.activity.isTrialExpired())
			return true;

		Intent plm = new Intent (activity, CustomAirspaceActivity.class);

		activity.startActivity (plm);

		return true;
	}
}
