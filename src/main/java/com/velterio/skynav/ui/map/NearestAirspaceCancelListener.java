/*
 * Cancelling the nearest-airspace dialog cancels the load task, passing true, and then closes the
 * whole activity.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

class NearestAirspaceCancelListener implements DialogInterface.OnCancelListener {
	final NearestAirspaceActivity activity;
	final NearestAirspaceActivity.AirspaceLoadTask task;
	
	NearestAirspaceCancelListener(NearestAirspaceActivity activity, NearestAirspaceActivity.AirspaceLoadTask task) {
		this.activity = activity;
		this.task = task;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		task.cancel(true);
		activity.finish();
	}
}
