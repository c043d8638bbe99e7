/*
 * Preference click handler that forces an immediate TFR refresh and shows a short "Updating TFRs"
 * toast, returning true as handled.
 */
package com.velterio.skynav;

import android.preference.Preference;
import android.widget.Toast;

import com.velterio.skynav.tfr.TfrUpdateManager;

class WxTfrUpdateClickListener implements Preference.OnPreferenceClickListener
{
	WxPreferencesActivity activity;

	WxTfrUpdateClickListener (WxPreferencesActivity activity) { this.activity = activity; }


	public boolean onPreferenceClick (Preference preference)
	{
		TfrUpdateManager.getInstance().forceUpdate();

		Toast.makeText (activity, "Updating TFRs", 0).show();

		return true;
	}
}
