/*
 * Direct-to button of the NDB info screen. It calls NDBInfoFragment.directTo, then starts
 * MapActivity from the fragment.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.Intent;
import android.view.View;

import com.velterio.skynav.ui.map.MapActivity;

class NdbInfoDirectToListener implements View.OnClickListener
{
	final NDBInfoFragment fragment;
	
	NdbInfoDirectToListener(NDBInfoFragment ndbInfoFragment)
	{
		this.fragment = ndbInfoFragment;
	}

	@Override
	public void onClick(View v)
	{
		// directTo runs first, so the map opens with the new course already set.
		fragment.directTo();
		Intent intent = new Intent(fragment.getActivity(), MapActivity.class);
		fragment.startActivity(intent);
		// The host closes unless it is the map itself, leaving the newly started map on top.
		if(!(fragment.getActivity() instanceof MapActivity))
			fragment.getActivity().finish();
	}
}
