/*
 * Refreshes a quick info fragment's distance and bearing text about once a second by rescheduling
 * itself on the fragment's handler.
 */
package com.velterio.skynav.ui.map;

import android.widget.TextView;

import com.velterio.skynav.R;

class DistBearingUpdater implements Runnable {

    final QuickInfoBaseFragment fragment;

    DistBearingUpdater(QuickInfoBaseFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {

        // Skips the text when there is no waypoint or the view is gone, but still reschedules
        // itself.
        if (fragment.mWaypoint != null && fragment.getView() != null) {

            TextView txtDistBearing = (TextView) fragment.getView().findViewById(R.id.txtDistBearing);
            txtDistBearing.setText(fragment.getDistBearingString(fragment.mWaypoint));
        }

        // Removing first keeps a single pending copy even when run is also called directly.
        fragment.handler.removeCallbacks(this);
        fragment.handler.postDelayed(this, 1000);
    }
}
