/*
 * Opens the GPS track list from any activity when its preference is tapped. It reports the click
 * as handled, so no further default handling runs.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import com.velterio.skynav.ui.gpstracks.ListGpsTracksActivity;

class GpsTracksClickListener implements Preference.OnPreferenceClickListener {

	final Activity activity;
	
	GpsTracksClickListener(final Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		final Intent intent = new Intent(activity, ListGpsTracksActivity.class);
		activity.startActivity(intent);
		return true;
	}

}
