/*
 * Refreshes the autopilot status message, then reposts itself on the activity's handler every 500
 * ms.
 */
package com.velterio.skynav;

class StatusUpdateRunnable implements Runnable {

    final AutopilotPreferencesActivity activity;

    StatusUpdateRunnable(AutopilotPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setStatusMessage();

        // Removing first leaves at most one copy pending, even if run is called from elsewhere.
        activity.handler.removeCallbacks(this);
        activity.handler.postDelayed(this, 500);
    }
}
