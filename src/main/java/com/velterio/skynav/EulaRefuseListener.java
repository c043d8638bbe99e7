/*
 * Refuse-button listener for the licence dialog; it passes the showing activity to
 * EulaUtils.finishActivity, as the cancel listener also does.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Refusing the licence closes the activity that showed it.
 */
final class EulaRefuseListener implements DialogInterface.OnClickListener {

	final Activity activity;

	EulaRefuseListener(Activity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		EulaUtils.finishActivity(activity);
	}
}
