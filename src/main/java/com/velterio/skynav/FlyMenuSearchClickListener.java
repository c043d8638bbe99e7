/*
 * Handles a click on the fly-menu search preference by opening the activity's search, unless the
 * trial has expired.
 */
package com.velterio.skynav;

import android.preference.Preference;

class FlyMenuSearchClickListener implements Preference.OnPreferenceClickListener
{
    final FlyMenuActivity activity;

    FlyMenuSearchClickListener(final FlyMenuActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns true on both paths, so the click counts as handled even when search is blocked.
        if(activity.isTrialExpired()) return true;
        activity.onSearchRequested();
        return true;
    }
}
