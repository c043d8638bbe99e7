/*
 * A help-menu preference click listener that opens the forum page in whatever app handles web
 * links.
 */
package com.velterio.skynav;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.widget.Toast;

class ForumClickListener implements Preference.OnPreferenceClickListener {
    final HelpMenuActivity helpActivity;

    ForumClickListener(HelpMenuActivity activity) {
        helpActivity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.manuals.example/forum/"));
        try {
            helpActivity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(helpActivity, "Could not open the forum", Toast.LENGTH_SHORT).show();
        }
        // Returns true even when opening failed, so the click always counts as handled.
        return true;
    }
}
