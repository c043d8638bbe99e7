/*
 * Preference click handler that forces an immediate weather refresh through WxUpdateManager and
 * shows a short toast, returning true so the click counts as handled.
 */
package com.velterio.skynav;

import android.preference.Preference;
import android.widget.Toast;

import com.velterio.skynav.wx.WxUpdateManager;

class WxWeatherUpdateClickListener implements Preference.OnPreferenceClickListener
{
	WxPreferencesActivity activity;

	WxWeatherUpdateClickListener (WxPreferencesActivity activity) { this.activity = activity; }


	public boolean onPreferenceClick (Preference preference)
	{
		WxUpdateManager.getInstance().forceUpdate();

		Toast.makeText (activity, "Updating Weather", 0).show();

		return true;
	}
}
