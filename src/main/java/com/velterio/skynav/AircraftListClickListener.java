/*
 * Opens the aircraft list screen when a plan-menu preference is tapped, unless the activity
 * reports an expired trial. The click is reported as handled in both cases.
 */
package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;

import com.velterio.skynav.ui.duats.ListAircraftActivity;

class AircraftListClickListener implements Preference.OnPreferenceClickListener {

    final PlanMenuActivity activity;

    AircraftListClickListener(PlanMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // With an expired trial, returning true still consumes the click, so nothing opens and no
        // default handling runs.
        if (activity.isTrialExpired()) return true;

        Intent intent = new Intent(activity, ListAircraftActivity.class);
        activity.startActivity(intent);
        return true;
    }

}
