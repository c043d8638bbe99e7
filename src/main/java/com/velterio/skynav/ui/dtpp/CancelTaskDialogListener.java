/*
 * Dialog button handler that cancels a single file download, allowing interruption, and leaves the
 * component's busy flag unchanged, unlike the state download cancel.
 */
package com.velterio.skynav.ui.dtpp;

import android.content.DialogInterface;

class CancelTaskDialogListener implements DialogInterface.OnClickListener
{
	final DownloadPdfComponent component;
	final DownloadPdfComponent.FileDownloadTask task;
	
	CancelTaskDialogListener(DownloadPdfComponent component, DownloadPdfComponent.FileDownloadTask task)
	{
		this.component = component;
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		task.cancel(true);
	}
}
