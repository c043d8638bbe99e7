/*
 * Handles a tap in the airport quick-info fragment. It turns on runway extensions for the shown
 * airport, then closes the fragment.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

class ActivateRunwayExtensionsListener implements View.OnClickListener {
	final AirportQuickInfoFragment fragment;
	
	ActivateRunwayExtensionsListener(AirportQuickInfoFragment quickInfoFragment) {
		this.fragment = quickInfoFragment;
	}
	
	@Override
	public void onClick(View v) {
		// The airport is passed by its location and ICAO ids, not as an object.
		MapFragment.activateRunwayExtensions(fragment.mAirport.location_id, fragment.mAirport.icao_id);
		fragment.dismiss();
	}
}
