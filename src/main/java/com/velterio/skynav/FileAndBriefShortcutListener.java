/*
 * Asks the launcher shortcuts activity to create a shortcut to the File & Brief screen when the
 * preference is clicked, then reports the click as handled.
 */
package com.velterio.skynav;

import android.preference.Preference;

class FileAndBriefShortcutListener implements Preference.OnPreferenceClickListener {
    final LauncherShortcutsActivity shortcutsActivity;

    FileAndBriefShortcutListener(LauncherShortcutsActivity activity) {
        shortcutsActivity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        shortcutsActivity.createShortcut(".ui.duats.FileAndBriefActivity", "File & Brief");
        return true;
    }
}
