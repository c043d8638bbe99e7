/*
 * On click, clears the stored login data through the application, finishes the settings activity
 * and returns true to consume the click.
 */
package com.velterio.skynav;

import android.preference.Preference;

class LogoutPreferenceListener implements Preference.OnPreferenceClickListener {

    final OtherPreferencesActivity activity;

    LogoutPreferenceListener(OtherPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Application.getInstance().forgetLoginData();

        activity.finish();
        return true;
    }
}
