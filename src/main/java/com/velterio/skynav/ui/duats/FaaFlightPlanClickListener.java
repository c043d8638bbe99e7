/*
 * Forwards a click to fileFlightPlan on the flight plan fragment given at construction, and keeps
 * no other state.
 */
package com.velterio.skynav.ui.duats;

import android.view.View;

class FaaFlightPlanClickListener implements View.OnClickListener {
	final FAAFlightPlanFragment faaFragment;
	FaaFlightPlanClickListener(FAAFlightPlanFragment faaFragment) {
		this.faaFragment = faaFragment;
	}
	@Override
	public void onClick(View v) {
		faaFragment.fileFlightPlan();
	}
}
