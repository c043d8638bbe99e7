/*
 * Handles the quick plan preference. Unless the trial has expired, it shows a
 * QuickPlanDialogFragment whose route change callback opens the active route screen through
 * ActiveRouteOpener.
 */
package com.velterio.skynav;

import android.preference.Preference;

import com.velterio.skynav.ui.waypoints.QuickPlanDialogFragment;

class QuickPlanMenuListener implements Preference.OnPreferenceClickListener {

	final PlanMenuActivity menu;
	
	QuickPlanMenuListener(PlanMenuActivity menu) {
		this.menu = menu;
	}
	
	@Override
	public boolean onPreferenceClick(Preference arg0) {
		if (menu.isTrialExpired())
			return true;
		QuickPlanDialogFragment dialog = new QuickPlanDialogFragment();
		dialog.setOnRouteChangedListener(new ActiveRouteOpener(this));
		dialog.show(menu.getFragmentManager(), null);
		return true;
	}

}
