/*
 * Opens the route list tab activity when its preference is clicked, unless UserComponent reports
 * that the trial has expired.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import com.velterio.skynav.ui.routes.ListRoutesTabActivity;

class ListRoutesClickListener implements Preference.OnPreferenceClickListener {

	final Activity menu;
	
	ListRoutesClickListener(Activity activity) {
		menu = activity;
	}
	
	@Override
	public boolean onPreferenceClick(Preference pref) {
		// Returning true on both paths marks the click as handled.
		if(new UserComponent().trialExpired())
			return true;
		Intent intent = new Intent(menu, ListRoutesTabActivity.class);
        menu.startActivity(intent);        
        return true;
	}
}
