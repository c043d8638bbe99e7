/*
 * Starts the altitude optimization only when the activity's start hour and minute are both
 * non-negative, as TimePickedListener sets them; otherwise a short toast asks for cruise
 * parameters.
 */
package com.velterio.skynav.ui.routes;

import android.view.View;
import android.widget.Toast;

class OptimizeClickListener implements View.OnClickListener {
    private final AltitudeOptimizerActivity activity;

    OptimizeClickListener(AltitudeOptimizerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.startHour >= 0 && activity.startMinute >= 0) activity.runOptimization();
        else Toast.makeText(activity, "Set cruise parameters first", Toast.LENGTH_SHORT).show();
    }
}
