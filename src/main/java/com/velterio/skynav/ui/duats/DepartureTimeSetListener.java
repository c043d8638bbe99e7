/*
 * Writes the time picked in the departure dialog to txtDepartureTime as zero-padded HH:MM. For
 * example, 7 and 5 become "07:05", the form DepartureTimeClickListener parses on the next click.
 */
package com.velterio.skynav.ui.duats;

import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velterio.skynav.R;

/**
* Updates the departure time from the time picker dialog.
*/
class DepartureTimeSetListener implements TimePickerDialog.OnTimeSetListener
{

	/**
	 * Holds the click listener, which gives access to the fragment whose view holds the field.
	 */
	final DepartureTimeClickListener clickListener;
	DepartureTimeSetListener(DepartureTimeClickListener clickListener) { this.clickListener = clickListener; }
	
	@Override
	public void onTimeSet(TimePicker view, int hours, int minutes)
	{
		((TextView)clickListener.fragment.getView().findViewById(R.id.txtDepartureTime)).setText(String.format("%02d:%02d", hours, minutes));
	}

}
