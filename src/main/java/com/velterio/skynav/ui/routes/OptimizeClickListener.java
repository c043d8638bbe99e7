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
        // A negative hour or minute means no departure time has been picked yet.
        // TimePickedListener sets both.
        if (activity.departureHour >= 0 && activity.departureMinute >= 0) activity.optimize();
        else Toast.makeText(activity, "Set cruise parameters first", Toast.LENGTH_SHORT).show();
    }
}
