/*
 * Shows an error toast for a download that failed to initialize, using the application context and
 * leaving the list item unchanged.
 */
package com.velterio.skynav.ui.downloads;

import android.widget.Toast;

import com.velterio.skynav.Application;

class InitErrorToastRunnable implements Runnable {
	final DownloadRunnable runnable;
	
	InitErrorToastRunnable(DownloadRunnable runnable){
		this.runnable = runnable;
	}
	
	@Override
	public void run() {
		Toast.makeText(Application.getInstance().getApplicationContext(), "Error initializing the download", Toast.LENGTH_LONG).show();
	}
}
