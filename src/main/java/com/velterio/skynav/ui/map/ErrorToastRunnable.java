/*
 * Shows a short toast reading Error: followed by the exception's message, using the context of the
 * activity held by the load task.
 */
package com.velterio.skynav.ui.map;

import android.widget.Toast;

class ErrorToastRunnable implements Runnable {

    final NearestAirportsActivity.AirportLoadTask owner;
    final Exception error;

    ErrorToastRunnable(NearestAirportsActivity.AirportLoadTask owner, Exception error) {
        this.owner = owner;
        this.error = error;
    }


    public void run() {
        Toast.makeText(owner.activity.getBaseContext(), "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
