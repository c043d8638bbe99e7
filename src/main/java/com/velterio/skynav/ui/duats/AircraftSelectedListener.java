/*
 * Stores the aircraft profile chosen in the spinner on the flight plan fragment. When the fragment
 * uses the active route, it also recomputes the time en route in txtEte from the route's total
 * distance and the aircraft's cruise true airspeed.
 */
package com.velterio.skynav.ui.duats;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.entities.AircraftProfile;

/**
* Updates the selected aircraft object.
*/
class AircraftSelectedListener implements android.widget.AdapterView.OnItemSelectedListener
{
	final FAAFlightPlanFragment fragment;
	AircraftSelectedListener(FAAFlightPlanFragment fragment) { this.fragment = fragment; }
	
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
	{
		// Update the selected aircraft object and recalculate the ETE
		// when the active route is used
		AircraftProfile selectedAircraft = (AircraftProfile) adapterView.getItemAtPosition(position);
		fragment.selectedAircraft = selectedAircraft;
		
		if(fragment.useActiveRoute)
		{
			// A cruise speed of zero or less is skipped, which avoids dividing by it. txtEte then
			// keeps its previous value.
			if(selectedAircraft.TASCruise > 0)
			{
				// Dividing by 1852, the number of metres in a nautical mile, turns a distance in
				// metres into nautical miles.
				float totalDistance = (float) Application.getInstance().getActiveRoute().getTotalDistance() / 1852f;
				float timeEnRoute = totalDistance / selectedAircraft.TASCruise;
				
				int hours = (int)timeEnRoute;
				// The fraction of an hour is truncated to whole minutes. For example, 2.51 h gives
				// 2 hours and 0.51 × 60 = 30.6 → 30 minutes, shown as "02:30".
				int minutes = (int)((timeEnRoute - hours) * 60);
				((TextView)fragment.getView().findViewById(R.id.txtEte)).setText(String.format("%02d:%02d", hours, minutes));
			}
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> adapterView) { }
}
