/*
 * Opens a 24-hour time picker seeded from the departure time text. DepartureTimeSetListener writes
 * the picked value back to the same field.
 */
package com.velterio.skynav.ui.duats;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TextView;

import com.velterio.skynav.R;

/**
* Opens the time picker dialog for departure time.
*/
class DepartureTimeClickListener implements View.OnClickListener
{
	final FAAFlightPlanFragment fragment;
	/**
	 * This is the view searched for txtDepartureTime, rather than the clicked view passed to
	 * onClick.
	 */
	final View view;
	DepartureTimeClickListener(FAAFlightPlanFragment fragment, View view) { this.fragment = fragment; this.view = view; }

	@Override
	public void onClick(View view)
	{
		// The text must be in HH:MM form: characters 0–1 are the hours and 3–4 the minutes, so
		// "14:05" gives 14 and 5. Shorter or non-numeric text throws.
		int hours = Integer.parseInt(((TextView)this.view.findViewById(R.id.txtDepartureTime)).getText().subSequence(0, 2).toString());
		int minutes = Integer.parseInt(((TextView)this.view.findViewById(R.id.txtDepartureTime)).getText().subSequence(3, 5).toString());
		
		TimePickerDialog tpd = new DepartureTimePickerDialog(this, fragment.getActivity(), new DepartureTimeSetListener(this), hours, minutes, true);
		tpd.setTitle("Departure Time");
		tpd.show();
	}
}
