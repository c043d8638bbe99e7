/*
 * Cancelling the nearest-FSS dialog cancels the FSS load task, passing true, and then closes the
 * activity.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

class NearestFSSCancelListener implements DialogInterface.OnCancelListener {
	final NearestFSSActivity activity;
	final NearestFSSActivity.FssLoadTask task;

	NearestFSSCancelListener(NearestFSSActivity activity, NearestFSSActivity.FssLoadTask task) {
		this.activity = activity;
		this.task = task;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		task.cancel(true);
		activity.finish();
	}
}
