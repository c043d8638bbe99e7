/*
 * Writes the picked time en route to txtEte as zero-padded HH:MM. For example, 1 and 5 become
 * "01:05", matching what EteTimeClickListener parses.
 */
package com.velterio.skynav.ui.duats;

import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velterio.skynav.R;

/**
* Updates the time en route from the time picker dialog.
*/
class EteTimeSetListener implements TimePickerDialog.OnTimeSetListener
{

	/**
	 * Holds the click listener, which gives access to the fragment whose view holds txtEte.
	 */
	final EteTimeClickListener clickListener;
	EteTimeSetListener(EteTimeClickListener clickListener) { this.clickListener = clickListener; }
	
	@Override
	public void onTimeSet(TimePicker view, int hours, int minutes)
	{
		((TextView)clickListener.fragment.getView().findViewById(R.id.txtEte)).setText(String.format("%02d:%02d", hours, minutes));
	}

}
