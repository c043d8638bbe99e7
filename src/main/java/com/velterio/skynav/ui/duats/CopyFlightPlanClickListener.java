/*
 * Copies the flight plan held by the fragment through FileAndBriefComponent and shows a short
 * toast. It then refreshes the plan list on a large screen or finishes the activity otherwise.
 */
package com.velterio.skynav.ui.duats;

import android.view.View;
import android.widget.Toast;

import com.velterio.skynav.FileAndBriefComponent;
import com.velterio.skynav.Utility;

/**
* Copies the flight plan.
*/
class CopyFlightPlanClickListener implements View.OnClickListener
{

	final FAAFlightPlanFragment fragment;
	CopyFlightPlanClickListener(FAAFlightPlanFragment fragment) { this.fragment = fragment; }

	@Override
	public void onClick(View view) 
	{ 
	    // Only a non-negative id is copied; with a negative id the click does nothing.
	    if(fragment.flightPlanId >= 0)
		{
	    	FileAndBriefComponent component = new FileAndBriefComponent();
	    	component.copyFlightPlan(fragment.flightPlanId);
	    	Toast.makeText(fragment.getActivity(), "The flight plan has been copied.", Toast.LENGTH_SHORT).show();
	    	
	    	// The large-screen branch casts the host to FileAndBriefActivity, so the fragment must
	    	// live in that activity there.
	    	if(Utility.isLargeScreen(false))
	    		((FileAndBriefActivity)fragment.getActivity()).refreshFlightPlans();
	    	else
	    		fragment.getActivity().finish();
		}
	}

}
