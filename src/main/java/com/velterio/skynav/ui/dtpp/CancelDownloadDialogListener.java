/*
 * Dialog button handler that cancels a running state download and sets the component's busy flag,
 * which ContinueDownloadCallback checks so that no further queued state starts.
 */
package com.velterio.skynav.ui.dtpp;

import android.content.DialogInterface;

class CancelDownloadDialogListener implements DialogInterface.OnClickListener
{
	final DownloadPdfComponent component;
	final DownloadPdfComponent.StateDownloadTask task;
	
	CancelDownloadDialogListener(DownloadPdfComponent component, DownloadPdfComponent.StateDownloadTask task)
	{
		this.component = component;
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		task.cancel(true);
		component.busy = true;
	}
}
