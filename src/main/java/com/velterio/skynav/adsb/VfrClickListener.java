/*
 * VFR button: sets both the accepted and on-screen squawk to 1200, updates the label, and cancels
 * any pending revert so the reset is not overwritten.
 */
package com.velterio.skynav.adsb;

import android.view.View;
import android.widget.TextView;

class VfrClickListener implements View.OnClickListener {
	final SkyGuardConfigActivity activity;
	final TextView view;
	
	VfrClickListener(SkyGuardConfigActivity configActivity, TextView textView) {
		activity = configActivity;
		view = textView;
	}
	
	@Override
	public void onClick(View arg0) {
		activity.transponderCode = "1200";
		activity.squawkInput = activity.transponderCode;
		view.setText(activity.squawkInput);
		activity.handler.removeCallbacks(activity.squawkRevertTask);
	}
	
}
