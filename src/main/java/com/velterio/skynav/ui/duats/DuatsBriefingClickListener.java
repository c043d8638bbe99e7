/*
 * Starts a DUATS briefing for the flight plan being edited. It validates the form, saves the plan
 * and builds a briefing request from the fragment. It then shows the briefing either in place of
 * the form panel or in its own activity.
 */
package com.velterio.skynav.ui.duats;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.view.View;

import com.velterio.skynav.R;
import com.velterio.skynav.webservices.DuatsBriefingRequest;

/**
* Opens the DUATS briefing for the flight plan form.
*/
class DuatsBriefingClickListener implements View.OnClickListener
{
	final FAAFlightPlanFragment fragment;
	DuatsBriefingClickListener(FAAFlightPlanFragment fragment) { this.fragment = fragment; }
	
	@Override
	public void onClick(View view)
	{
		// An invalid form stops here, before anything is saved or requested.
		if(!fragment.validateFile())
			return;
		
		// Saved first, so that a new plan has its row for the briefing to be stored with.
		fragment.saveFlightPlan();
		
		DuatsBriefingRequest request = fragment.getDuatsBriefingRequest();
		
		// If a fragment sits in the flightPlanForm container, the briefing fragment replaces it
		// with a fade. The back-stack entry lets Back return to the form. Otherwise a separate
		// activity receives the plan id and request as extras.
		if(fragment.getFragmentManager().findFragmentById(R.id.flightPlanForm) != null)
		{
	        DuatsBriefingFragment newFragment = DuatsBriefingFragment.newInstance(fragment.flightPlanId, request);
	        
	        FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
	        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	        transaction.replace(R.id.flightPlanForm, newFragment, "flightPlanForm");
	        transaction.addToBackStack(null);
	        transaction.commit();
		}
		else
		{
			Intent intent = new Intent(fragment.getActivity(), DuatsBriefingActivity.class);
	    	// The id is read after saveFlightPlan has run, matching the fragment path above.
	    	intent.putExtra("flightPlanId", fragment.flightPlanId);
	    	intent.putExtra("request", request);
	    	fragment.startActivity(intent);
		}
	}
}
