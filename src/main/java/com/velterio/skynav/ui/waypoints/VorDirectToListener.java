/*
 * Handles "direct to" on the VOR info screen: lets the fragment set up the route, opens the map,
 * then closes the info activity unless it is the map itself.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.Intent;
import android.view.View;

import com.velterio.skynav.ui.map.MapActivity;

class VorDirectToListener implements View.OnClickListener {

	final VORInfoFragment fragment;
	
	VorDirectToListener(VORInfoFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
		fragment.directTo();
        final Intent intent = new Intent(fragment.getActivity(), MapActivity.class);
        fragment.startActivity(intent);
    	if (!(fragment.getActivity() instanceof MapActivity)) fragment.getActivity().finish();
	}
	
}
