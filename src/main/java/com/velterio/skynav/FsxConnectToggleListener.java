/*
 * Tap handler that toggles the shared FsxConnector between connected and disconnected, then
 * rewrites the stored preference's summary to describe what the next tap will do.
 */
package com.velterio.skynav;

import android.preference.Preference;

class FsxConnectToggleListener implements Preference.OnPreferenceClickListener {

	final PreferencesActivity activity;
	final Preference preference;
	
	FsxConnectToggleListener(PreferencesActivity activity, Preference preference) {
		this.activity = activity;
		this.preference = preference;
	}
	
	/**
	 * The parameter shadows the field, so the summary is always set on the preference given to the
	 * constructor, not on the clicked one.
	 */
	public boolean onPreferenceClick(Preference preference) {
		if (FsxConnector.getInstance().isConnected())
		{
			FsxConnector.getInstance().disconnect();
			this.preference.setSummary("Tap to connect to FSX (IP address " + activity.getLocalIpAddress() + ")");
		}
		else
		{
			FsxConnector.getInstance().connect();
			this.preference.setSummary("Tap to disconnect from FSX");
		}
		
		return true;
	}

}
