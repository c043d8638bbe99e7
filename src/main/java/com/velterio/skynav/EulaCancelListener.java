/*
 * Cancel listener for the licence dialog; it hands the showing activity to
 * EulaUtils.finishActivity, as a refusal does.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancelling the licence dialog counts as refusing it.
 */
final class EulaCancelListener implements DialogInterface.OnCancelListener {

	final Activity activity;

	EulaCancelListener(Activity activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		EulaUtils.finishActivity(activity);
	}
}
