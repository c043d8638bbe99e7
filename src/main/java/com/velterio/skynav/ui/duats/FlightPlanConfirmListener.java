/*
 * Answers the flight plan confirmation dialog. Accepting asks the fragment to show the flight plan
 * result, and rejecting does nothing.
 */
package com.velterio.skynav.ui.duats;

import com.velterio.skynav.ConfirmDialogFragment;

/**
* Flight plan confirmation dialog callback.
*/
class FlightPlanConfirmListener implements ConfirmDialogFragment.OnDialogResultListener
{
	final FAAFlightPlanFragment fragment;
	FlightPlanConfirmListener(FAAFlightPlanFragment fragment) { this.fragment = fragment; }
	
	@Override
    public void onReject() { }
	
	@Override
    public void onAccept() { fragment.showFlightPlanResult(); }
}
