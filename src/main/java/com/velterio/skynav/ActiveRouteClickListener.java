/*
 * Opens the active-route screen when its preference is tapped, unless the fly menu's trial check
 * reports expiry. Either way, the click counts as handled.
 */
package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;

import com.velterio.skynav.ui.routes.ActiveRouteActivity;

class ActiveRouteClickListener implements Preference.OnPreferenceClickListener {

	final FlyMenuActivity activity;
	
	ActiveRouteClickListener(FlyMenuActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		if (activity.isTrialExpired()) return true;
		final Intent intent = new Intent(activity, ActiveRouteActivity.class);
		activity.startActivity(intent);
		return true;
	}

}
