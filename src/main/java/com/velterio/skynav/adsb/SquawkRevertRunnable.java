/*
 * Delayed task that discards a partial squawk entry by resetting the on-screen input and label to
 * the last accepted transponder code.
 */
package com.velterio.skynav.adsb;

import android.widget.TextView;

import com.velterio.skynav.R;

class SquawkRevertRunnable implements Runnable {
	
	final SkyGuardConfigActivity activity;
	
	SquawkRevertRunnable(SkyGuardConfigActivity skyGuardConfigActivity) {
		activity = skyGuardConfigActivity;
	}
	
	@Override
	public void run() {
		TextView lblSquawk = (TextView) activity.findViewById(R.id.lblSquawkCode);
		activity.squawkInput = activity.transponderCode;
		lblSquawk.setText(activity.squawkInput);
	}
	
}
