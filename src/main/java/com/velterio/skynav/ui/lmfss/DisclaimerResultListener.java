/*
 * Handles the flight-plan disclaimer answer: accepting saves a flag so it is not shown again,
 * rejecting closes the activity.
 */
package com.velterio.skynav.ui.lmfss;

import android.content.SharedPreferences;

import com.velterio.skynav.ConfirmDialogFragment;

class DisclaimerResultListener implements ConfirmDialogFragment.OnDialogResultListener {
	final WebActivity activity;
	final SharedPreferences prefs;
	
	DisclaimerResultListener(WebActivity activity, SharedPreferences prefs) {
		this.activity = activity;
		this.prefs = prefs;
	}
	
	@Override
	public void onAccept() {
		// WebActivity.onCreate shows the disclaimer while this key is true, its default, so
		// writing false stops it on later launches.
		prefs.edit().putBoolean("showAFSSDisclaimer", false).commit();
	}
	
	@Override
	public void onReject() {
		activity.finish();
	}
}
