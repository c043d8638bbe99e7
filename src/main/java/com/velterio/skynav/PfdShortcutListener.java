/*
 * Asks the launcher shortcuts activity to create a shortcut to the PFD screen, labelled "PFD",
 * when the preference is clicked, and reports the click as handled.
 */
package com.velterio.skynav;

import android.preference.Preference;

class PfdShortcutListener implements Preference.OnPreferenceClickListener {
    final LauncherShortcutsActivity shortcutsActivity;

    PfdShortcutListener(LauncherShortcutsActivity activity) {
        shortcutsActivity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        shortcutsActivity.createShortcut(".ui.pfd.PfdActivity", "PFD");
        return true;
    }
}
