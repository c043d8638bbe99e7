/*
 * Builds the help menu from R.xml.help_menu and attaches ForumClickListener and
 * HelpManualClickListener, each given this activity, to its "forum" and "help" entries.
 */
package com.velterio.skynav;

import android.os.Bundle;

/**
 * Activity to display the help menu
 */
public class HelpMenuActivity extends CustomTitlePreferenceActivity {
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.help_menu);
        findPreference("forum").setOnPreferenceClickListener(new ForumClickListener(this));
        findPreference("help").setOnPreferenceClickListener(new HelpManualClickListener(this));
    }
}
