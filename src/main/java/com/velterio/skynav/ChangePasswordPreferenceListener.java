/*
 * Opens the change-password screen when its preference is clicked and returns true to consume the
 * click. The settings activity is not finished, so it stays beneath the new screen.
 */
package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;

import com.velterio.skynav.ui.usermanagement.ChangePasswordActivity;

class ChangePasswordPreferenceListener implements Preference.OnPreferenceClickListener {

    final OtherPreferencesActivity activity;

    ChangePasswordPreferenceListener(OtherPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(activity, ChangePasswordActivity.class);
        activity.startActivity(intent);
        return true;
    }

}
