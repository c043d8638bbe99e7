/*
 * Handles a tap in the airport quick-info fragment by setting a direct-to course to its airport,
 * then dismissing the fragment.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

class DirectToAirportClickListener implements View.OnClickListener {

	final AirportQuickInfoFragment fragment;
	
	DirectToAirportClickListener(AirportQuickInfoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		fragment.directTo(fragment.mAirport);
		fragment.dismiss();
	}
}
