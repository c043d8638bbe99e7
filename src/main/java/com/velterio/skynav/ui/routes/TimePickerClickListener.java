/*
 * Opens the forecast time picker titled for a Zulu departure and routes its button presses to a
 * TimePickedListener, which writes the choice back to this listener's activity.
 */
package com.velterio.skynav.ui.routes;

import android.view.View;

import com.velterio.skynav.ui.wx.ForecastTimePickerDialog;

class TimePickerClickListener implements View.OnClickListener {
    final AltitudeOptimizerActivity activity;

    TimePickerClickListener(AltitudeOptimizerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ForecastTimePickerDialog dialog = new ForecastTimePickerDialog();
        dialog.setTitle("Departure Time (ZULU)");
        dialog.setOnClickListener(new TimePickedListener(TimePickerClickListener.this));
        dialog.show(activity.getFragmentManager(), "tp");
    }
}
