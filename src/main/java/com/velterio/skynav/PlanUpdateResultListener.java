/*
 * Reacts to the outcome of the update prompt for the plan menu. A cancel re-enables the menu's
 * click handlers, and continuing closes the activity.
 */
package com.velterio.skynav;

import com.velterio.skynav.Utility.CancelUpdateResultListener;

class PlanUpdateResultListener implements CancelUpdateResultListener {

    final PlanMenuActivity activity;

    PlanUpdateResultListener(PlanMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUpdateCanceled() {
        activity.setupMenuClicks();
    }

    @Override
    public void onUpdateContinued() {
        activity.finish();
    }

}
