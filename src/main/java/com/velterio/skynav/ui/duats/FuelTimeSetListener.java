/*
 * Writes the picked fuel time to txtFuelTime as zero-padded HH:MM. For example, 4 and 0 become
 * "04:00", matching what FuelTimeClickListener parses.
 */
package com.velterio.skynav.ui.duats;

import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velterio.skynav.R;

/**
* Updates the fuel time from the time picker dialog.
*/
class FuelTimeSetListener implements TimePickerDialog.OnTimeSetListener
{

	/**
	 * Holds the click listener, which gives access to the fragment whose view holds txtFuelTime.
	 */
	final FuelTimeClickListener clickListener;
	FuelTimeSetListener(FuelTimeClickListener clickListener) { this.clickListener = clickListener; }
	
	@Override
	public void onTimeSet(TimePicker view, int hours, int minutes)
	{
		((TextView)clickListener.fragment.getView().findViewById(R.id.txtFuelTime)).setText(String.format("%02d:%02d", hours, minutes));
	}

}
