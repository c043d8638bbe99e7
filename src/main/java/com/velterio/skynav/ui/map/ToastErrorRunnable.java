/*
 * Runnable that shows a short toast with "Error: " and the exception's message, using the base
 * context of the FSS load task's activity.
 */
package com.velterio.skynav.ui.map;

import android.widget.Toast;

class ToastErrorRunnable implements Runnable {
	final NearestFSSActivity.FssLoadTask task;
	final Exception exception;

	ToastErrorRunnable(NearestFSSActivity.FssLoadTask task, Exception e) {
		this.task = task;
		this.exception = e;
	}

	@Override
	public void run() {
		Toast.makeText(task.activity.getBaseContext(),
				"Error: " + exception.getMessage(), Toast.LENGTH_SHORT)
				.show();
	}
}
