/*
 * Preference click handler that opens ListUserWaypointsActivity unless the trial has expired.
 */
package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;

import com.velterio.skynav.ui.waypoints.ListUserWaypointsActivity;

class PlanMenuWaypointsClickListener implements Preference.OnPreferenceClickListener
{
	PlanMenuActivity activity;

	PlanMenuWaypointsClickListener (PlanMenuActivity activity)
	{
		this.activity = activity;
	}

	public boolean onPreferenceClick (Preference preference)
	{
		if (this.activity.isTrialExpired())
			return true;

		Intent plm = new Intent (activity, ListUserWaypointsActivity.class);

		activity.startActivity (plm);

		// Returning true tells the preference framework the click was consumed, so no default
		// action follows.
		return true;
	}
}
