/*
 * Forwards a click on the attached view to the fragment's viewAFD method and does nothing else.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;

class ViewAfdClickListener implements View.OnClickListener {
	final AirportInfoFragment fragment;

	ViewAfdClickListener(AirportInfoFragment fragment) {

		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		this.fragment.viewAFD();
	}
}
