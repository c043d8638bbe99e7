/*
 * Updates the airport's distance and bearing text, then reposts itself on the activity's handler
 * to run again after 1000 ms.
 */
package com.velterio.skynav.ui.map;

import android.widget.TextView;

import com.velterio.skynav.R;

class DistBearingUpdateRunnable implements Runnable {
    final AirportQuickInfoActivity activity;
    DistBearingUpdateRunnable(AirportQuickInfoActivity activity) { this.activity = activity; }
    public void run() {
        ((TextView) activity.findViewById(R.id.txtDistBearing)).setText(activity.getDistBearingString(activity.airport));
        // Removing callbacks first keeps a single copy of this runnable queued.
        activity.handler.removeCallbacks(this);
        activity.handler.postDelayed(this, 1000);
    }
}
