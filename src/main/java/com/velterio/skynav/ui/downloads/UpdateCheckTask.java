/*
 * Checks the server for data updates in the background, started from MyDownloadsActivity3's back
 * handler. It dismisses the progress dialog, then either posts an update prompt on the UI thread
 * or finishes the activity.
 */
package com.velterio.skynav.ui.downloads;

import android.app.ProgressDialog;
import android.util.Log;

import com.velterio.skynav.DownloadComponent;

class UpdateCheckTask implements Runnable
{
	final MyDownloadsActivity3 activity;
	final ProgressDialog progressDialog;
	
	UpdateCheckTask(MyDownloadsActivity3 activity, ProgressDialog dialog) {
		this.activity = activity;
		this.progressDialog = dialog;
	}
	
	public void run()
	{
		// A failed check leaves update false, so any error ends with the activity finishing.
		boolean update = false;
		try {
			DownloadComponent comp = new DownloadComponent();
			update = comp.areUpdatesAvailable();
		}
		catch(Exception ex) {
			Log.e("SkyNav", ex.toString());
			ex.printStackTrace();
		}		

		try { progressDialog.dismiss(); }
		catch(Exception ex) { ex.printStackTrace(); }
		
		if(update) {
			activity.runOnUiThread(new UpdatePromptRunnable(this));
		}
		else {
			activity.finish();
		}		
	}
}
