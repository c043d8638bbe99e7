/*
 * When the loading dialog is cancelled, cancels the airport load task, letting a running task be
 * interrupted, and then finishes the activity, so cancelling leaves the screen.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

class NearestAirportsCancelListener implements DialogInterface.OnCancelListener {

    final NearestAirportsActivity activity;
    final NearestAirportsActivity.AirportLoadTask task;

    NearestAirportsCancelListener(NearestAirportsActivity activity, NearestAirportsActivity.AirportLoadTask task) {
        this.activity = activity;
        this.task = task;
    }


    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
        activity.finish();
    }
}
