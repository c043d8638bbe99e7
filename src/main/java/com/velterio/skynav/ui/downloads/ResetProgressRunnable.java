/*
 * Sets a list item's downloaded byte count back to zero without touching its downloading flag,
 * then refreshes the list.
 */
package com.velterio.skynav.ui.downloads;

import com.velterio.skynav.webservices.DownloadInfo;

class ResetProgressRunnable implements Runnable {
	final DownloadRunnable runnable;

	ResetProgressRunnable(DownloadRunnable runnable){
		this.runnable = runnable;
	}
	
	@Override
	public void run() {
		((DownloadInfo) runnable.adapter.getItem(runnable.position)).bytesDownloaded = 0;
		runnable.adapter.notifyDataSetChanged();
	}

}
