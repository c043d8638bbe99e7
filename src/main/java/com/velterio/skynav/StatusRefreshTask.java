/*
 * Updates the ADS-B preferences status message and reschedules itself every 500 ms on the
 * activity's handler.
 */
package com.velterio.skynav;

class StatusRefreshTask implements Runnable {
    final AdsbPreferencesActivity activity;

    StatusRefreshTask(AdsbPreferencesActivity act) {
        activity = act;
    }

    @Override
    public void run() {
        activity.setStatusMessage();
        // Dropping pending copies first keeps a single refresh loop.
        activity.handler.removeCallbacks(this);
        activity.handler.postDelayed(this, 500);
    }
}
