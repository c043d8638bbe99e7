/*
 * Opens the aircraft editor with a null argument. If a fragment sits in the flightPlanForm
 * container, the editor is swapped into it with a fade and a back-stack entry; otherwise
 * EditAircraftActivity is started.
 */
package com.velterio.skynav.ui.duats;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.view.View;

import com.velterio.skynav.R;

/**
* Opens the aircraft editor.
*/
class EditAircraftClickListener implements View.OnClickListener
{
	final FAAFlightPlanFragment fragment;
	EditAircraftClickListener(FAAFlightPlanFragment fragment) { this.fragment = fragment; }

	@Override
	public void onClick(View view)
	{
		// The container lookup decides the path. Because the transaction is added to the back
		// stack, pressing Back restores the flight plan form.
		if(fragment.getFragmentManager().findFragmentById(R.id.flightPlanForm) != null)
		{
	        EditAircraftFragment newFragment = EditAircraftFragment.newInstance(null);
	        
	        FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
	        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	        transaction.replace(R.id.flightPlanForm, newFragment, "flightPlanForm");
	        transaction.addToBackStack(null);
	        transaction.commit();
		}
		else
		{
			Intent intent = new Intent(fragment.getActivity(), EditAircraftActivity.class);
	    	fragment.startActivity(intent);
		}
	}
}
