/*
 * Marks a list item as no longer downloading after its download failed to start. It refreshes the
 * list and shows an error toast through the application context rather than an activity.
 */
package com.velterio.skynav.ui.downloads;

import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.webservices.DownloadInfo;

class DownloadItemErrorRunnable implements Runnable {
	final DownloadRunnable runnable;
	
	DownloadItemErrorRunnable(DownloadRunnable runnable){
		this.runnable = runnable;
	}
	
	@Override
	public void run() {
		((DownloadInfo) runnable.adapter.getItem(runnable.position)).IsDownloading = false;
		runnable.adapter.notifyDataSetChanged();
		Toast.makeText(Application.getInstance().getApplicationContext(), "Error initializing the download", Toast.LENGTH_LONG).show();
	}
}
