/*
 * Asks the launcher shortcuts activity to create a shortcut to the HSI screen, labelled "HSI",
 * when the preference is clicked, and reports the click as handled.
 */
package com.velterio.skynav;

import android.preference.Preference;

class HsiShortcutListener implements Preference.OnPreferenceClickListener {
    final LauncherShortcutsActivity shortcutsActivity;

    HsiShortcutListener(LauncherShortcutsActivity activity) {
        shortcutsActivity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        shortcutsActivity.createShortcut(".ui.hsi.HsiActivity", "HSI");
        return true;
    }
}
