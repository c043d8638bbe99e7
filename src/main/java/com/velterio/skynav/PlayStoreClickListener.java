/*
 * Opens this app's store listing through a market URI when tapped, and shows a long toast if
 * starting the activity fails.
 */
package com.velterio.skynav;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.widget.Toast;

class PlayStoreClickListener implements Preference.OnPreferenceClickListener {

	final PreferencesActivity activity;
	
	PlayStoreClickListener(PreferencesActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onPreferenceClick(Preference arg0) {

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velterio.skynav"));
			activity.startActivity(intent);
		} catch (Exception ex) {
			Toast.makeText(activity, "Error: Could not open the Play Store", Toast.LENGTH_LONG).show();
		}
		
		return true;
	}
}
