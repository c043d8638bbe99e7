/*
 * Stores the pilot chosen in the spinner on the flight plan fragment as selectedPilot. When
 * nothing is selected, the previously stored pilot stays in place.
 */
package com.velterio.skynav.ui.duats;

import android.view.View;
import android.widget.AdapterView;

import com.velterio.skynav.entities.Pilot;

/**
* Updates the selected pilot object.
*/
class PilotSelectedListener implements android.widget.AdapterView.OnItemSelectedListener
{
	final FAAFlightPlanFragment fragment;
	PilotSelectedListener(FAAFlightPlanFragment fragment) { this.fragment = fragment; }
	
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
	{
		// The adapter's items must be Pilot objects, or this cast throws.
		Pilot selectedPilot = (Pilot) adapterView.getItemAtPosition(position);
		fragment.selectedPilot = selectedPilot;
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> adapterView) { }
}
