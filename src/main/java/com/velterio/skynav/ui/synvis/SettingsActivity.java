/*
 * Settings screen for the synthetic vision display, filled with preference entries loaded from an
 * XML resource.
 */
package com.velterio.skynav.ui.synvis;

import android.os.Bundle;

import com.velterio.skynav.CustomTitlePreferenceActivity;
import com.velterio.skynav.R;

public class SettingsActivity extends CustomTitlePreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.synvis_settings);
		// A cache color hint of 0 is transparent, so the list does not paint a solid color behind
		// its rows while scrolling.
		getListView().setCacheColorHint(0);
	}
}
