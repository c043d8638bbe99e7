/*
 * Dialog button handler that records EULA acceptance in the given preferences and then, if the
 * activity implements EulaUtils.Callback, runs its perform step.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class DialogConfirmListener implements DialogInterface.OnClickListener {

	final SharedPreferences preferences;
	final Activity activity;
	
	DialogConfirmListener(SharedPreferences preferences, Activity activity) {
		this.preferences = preferences;
		this.activity = activity;
	}
	
	public void onClick(DialogInterface dialogInterface, int i) {

		// The clicked button index is ignored, so whichever button uses this listener accepts.
		EulaUtils.acceptEula(preferences);

		if (activity instanceof EulaUtils.Callback) {
			((EulaUtils.Callback)activity).perform();
		}
	}
}
