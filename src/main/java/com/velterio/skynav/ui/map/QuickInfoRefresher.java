/*
 * Refreshes the intersection's distance and bearing text, then reposts itself on the activity's
 * handler so it runs again every 1000 ms.
 */
package com.velterio.skynav.ui.map;

import android.widget.TextView;

import com.velterio.skynav.R;

class QuickInfoRefresher implements Runnable {

    final IntersectionQuickInfoActivity activity;

    QuickInfoRefresher(IntersectionQuickInfoActivity activity) {
        this.activity = activity;
    }


    public void run() {
        TextView txtDistBearing = (TextView) activity.findViewById(R.id.txtDistBearing);
        txtDistBearing.setText(activity.getDistBearingString(activity.intersection));
        // Removing first keeps at most one copy queued, even if run was also posted elsewhere.
        activity.handler.removeCallbacks(this);
        activity.handler.postDelayed(this, 1000);
    }
}
