/*
 * Asks the launcher shortcuts activity to create a shortcut to the Quick Plan screen when the
 * preference is clicked, then reports the click as handled.
 */
package com.velterio.skynav;

import android.preference.Preference;

class QuickPlanShortcutListener implements Preference.OnPreferenceClickListener {
    final LauncherShortcutsActivity shortcutsActivity;

    QuickPlanShortcutListener(LauncherShortcutsActivity activity) {
        shortcutsActivity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        shortcutsActivity.createShortcut(".ui.waypoints.QuickPlanActivity", "Quick Plan");
        return true;
    }
}
