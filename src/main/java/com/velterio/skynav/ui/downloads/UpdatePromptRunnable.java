/*
 * Shows, on the UI thread, a confirmation that cannot be dismissed without an answer, asking
 * whether to download data updates now. The answer goes to SelectUpdatesListener.
 */
package com.velterio.skynav.ui.downloads;

import com.velterio.skynav.ConfirmDialogFragment;

class UpdatePromptRunnable implements Runnable
{
	final UpdateCheckTask parentTask;
		
	UpdatePromptRunnable(UpdateCheckTask t) {
		parentTask = t;
	}
	
	public void run() 
	{
		ConfirmDialogFragment f = new ConfirmDialogFragment()
		.setTitle("Data Updates")
		.setMessage("Would you like to download the updates now?")
		.setIsCancelable(false)
		.setOnDialogResultListener(new SelectUpdatesListener(this));

		f.show(parentTask.activity.getFragmentManager(), null);
		
	}
}
