/*
 * Lets the user pick an hour, a minute and a today-or-tomorrow flag for a UTC forecast time, in a
 * dialog built in code. Values start at the current UTC time and are copied from the picker into
 * fields only when OK is pressed. The listener receives this fragment itself and reads the choice
 * back through the getters. The title must be set before the dialog is created, since
 * onCreateDialog reads it; the listener is read only when a button is clicked.
 */
package com.velterio.skynav.ui.wx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Asks for a forecast time in UTC: hour and minute on a 24 hour picker, and whether the time is
 * tomorrow rather than today. The choice goes to the OnClickListener.
 */
public class ForecastTimePickerDialog extends DialogFragment {

	public interface OnClickListener {
		void onDialogPositiveClick(ForecastTimePickerDialog dialog);
		void onDialogNegativeClick(ForecastTimePickerDialog dialog);
	}

	private String title = "";
	private OnClickListener listener;
	private TimePicker timePicker;
	private CheckBox chkTomorrow;
	private int hour;
	private int minute;
	private boolean tomorrow;

	/**
	 * The fields are seeded here and not in onCreateDialog, so showing the same instance again
	 * starts from the last accepted choice rather than the clock. For example, an instance made at
	 * 14:37 UTC first opens at 14:37.
	 */
	public ForecastTimePickerDialog() {
		// Starts at the current UTC time.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		hour = now.get(Calendar.HOUR_OF_DAY);
		minute = now.get(Calendar.MINUTE);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setOnClickListener(OnClickListener listener) {
		this.listener = listener;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public boolean tomorrow() {
		return tomorrow;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);

		timePicker = new TimePicker(getActivity());
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		layout.addView(timePicker);

		chkTomorrow = new CheckBox(getActivity());
		chkTomorrow.setText("Tomorrow");
		chkTomorrow.setChecked(tomorrow);
		layout.addView(chkTomorrow);

		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setView(layout)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only OK copies the picker and box into the fields. After Cancel the
						// getters still return the earlier values: the construction time, or the
						// last accepted choice, and tomorrow false if OK was never pressed.
						hour = timePicker.getCurrentHour();
						minute = timePicker.getCurrentMinute();
						tomorrow = chkTomorrow.isChecked();
						if (listener != null) listener.onDialogPositiveClick(ForecastTimePickerDialog.this);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) listener.onDialogNegativeClick(ForecastTimePickerDialog.this);
					}
				})
				.create();
	}
}
