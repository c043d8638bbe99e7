/*
 * Returns a list item to idle by clearing its downloading flag and byte count, then refreshes the
 * adapter so the row redraws.
 */
package com.velterio.skynav.ui.downloads;

import com.velterio.skynav.webservices.DownloadInfo;

class DownloadResetRunnable implements Runnable {
	final DownloadRunnable runnable;

	DownloadResetRunnable(DownloadRunnable runnable){
		this.runnable = runnable;
	}
	
	@Override
	public void run() {
		((DownloadInfo) runnable.adapter.getItem(runnable.position)).IsDownloading = false;
		((DownloadInfo) runnable.adapter.getItem(runnable.position)).bytesDownloaded = 0;
		runnable.adapter.notifyDataSetChanged();
	}

}
