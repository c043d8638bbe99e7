/*
 * A TimePickerDialog for the time en route whose onTimeChanged is replaced with an empty body. The
 * result arrives only through EteTimeSetListener when the user sets the time.
 */
package com.velterio.skynav.ui.duats;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
* Does nothing but ignore time changes.
*/
class EteTimePickerDialog extends TimePickerDialog
{

	final EteTimeClickListener clickListener;
	EteTimePickerDialog(EteTimeClickListener clickListener, Context context, OnTimeSetListener onTimeSetListener, int hourOfDay, int minute, boolean is24HourView)
	{
		// The base dialog keeps the set listener and the starting values.
		super(context, onTimeSetListener, hourOfDay, minute, is24HourView);
		this.clickListener = clickListener;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) { }

}
