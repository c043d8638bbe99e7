/*
 * Handles cancelling a dialog during an intersection load: it cancels the given load task,
 * allowing interruption, and then closes the owning activity.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

class CancelFinishListener implements DialogInterface.OnCancelListener
{
	final NearestINTActivity activity; 
	final NearestINTActivity.IntersectionLoadTask task; 
	
	CancelFinishListener(NearestINTActivity activity, NearestINTActivity.IntersectionLoadTask task)
	{
		this.activity = activity;
		this.task = task;
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		task.cancel(true);
		activity.finish();
	}
}
