/*
 * Fetches aircraft profiles on a worker thread into the activity's shared profile list, then posts
 * AircraftSpinnerSetup to the UI thread to build the spinner; a failed fetch is only printed and
 * the spinner is still built.
 */
package com.velterio.skynav.ui.routes;

import com.velterio.skynav.FileAndBriefComponent;

class AircraftLoader implements Runnable {
    final AltitudeOptimizerActivity activity;

    AircraftLoader(AltitudeOptimizerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        FileAndBriefComponent comp = new FileAndBriefComponent();

        try {
            activity.aircraftProfiles = comp.getAircraft();
        } catch (Exception e) {
            e.printStackTrace();
        }

        activity.runOnUiThread(new AircraftSpinnerSetup(AircraftLoader.this));
    }
}
