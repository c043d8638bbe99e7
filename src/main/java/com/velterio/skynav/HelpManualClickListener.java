/*
 * Opens the user manual at a fixed web address in whatever app can view it when the help
 * preference is clicked, and shows a short toast if no such app exists.
 */
package com.velterio.skynav;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.widget.Toast;

class HelpManualClickListener implements Preference.OnPreferenceClickListener {
    final HelpMenuActivity helpActivity;

    HelpManualClickListener(HelpMenuActivity activity) {
        helpActivity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        Uri uri = Uri.parse("https://www.manuals.example/help/UserManual.pdf");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // NEW_TASK starts the viewer in a task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            helpActivity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // No installed app handles the view intent; the click is still reported as handled.
            Toast.makeText(helpActivity, "Could not download the help file", Toast.LENGTH_SHORT).show();
        }

        return true;
    }
}
