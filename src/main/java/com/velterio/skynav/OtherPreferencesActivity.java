/*
 * Loads other_settings and attaches a click listener to each of its three preferences, found by
 * key.
 */
package com.velterio.skynav;

import android.os.Bundle;

/**
 * The account and reset settings: change password, log out, master reset.
 */
public class OtherPreferencesActivity extends CustomTitlePreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.other_settings);
		// The keys must match the XML: findPreference returns null for a missing key, and this
		// line would then throw.
		findPreference("changePassword").setOnPreferenceClickListener(new ChangePasswordPreferenceListener(this));
		findPreference("logout").setOnPreferenceClickListener(new LogoutPreferenceListener(this));
		findPreference("masterReset").setOnPreferenceClickListener(new MasterResetClickListener(this));
	}
}
