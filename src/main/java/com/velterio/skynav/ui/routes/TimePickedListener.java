/*
 * Receives the departure time from the forecast picker: it stores hour, minute and the tomorrow
 * flag on the activity and writes month/day and time onto the pick button.
 */
package com.velterio.skynav.ui.routes;

import android.widget.Button;

import com.velterio.skynav.R;
import com.velterio.skynav.ui.wx.ForecastTimePickerDialog;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

class TimePickedListener implements ForecastTimePickerDialog.OnClickListener {
    private final TimePickerClickListener owner;

    TimePickedListener(TimePickerClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDialogNegativeClick(ForecastTimePickerDialog dialog) {
        // Do nothing
    }

    @Override
    public void onDialogPositiveClick(ForecastTimePickerDialog dialog) {
        owner.activity.startHour = dialog.getHour();
        owner.activity.startMinute = dialog.getMinute();
        owner.activity.startTomorrow = dialog.tomorrow();

        // The date shown is today in UTC, moved one day ahead when tomorrow was chosen; for
        // example month 7, day 3, hour 9, minute 5 shows as 7/3 09:05.
        DateTime date = new DateTime(DateTimeZone.UTC);
        if (dialog.tomorrow()) date = date.plusDays(1);

        Button picker = (Button) owner.activity.findViewById(R.id.btnPickTime);
        picker.setText(String.format("%d/%d %02d:%02d", date.getMonthOfYear(), date.getDayOfMonth(),
                owner.activity.startHour, owner.activity.startMinute));
    }

}
