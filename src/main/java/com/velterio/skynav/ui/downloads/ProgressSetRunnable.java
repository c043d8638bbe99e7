/*
 * Sets a list item's downloaded byte count to the given value and refreshes the adapter so the row
 * shows the new progress.
 */
package com.velterio.skynav.ui.downloads;

import com.velterio.skynav.webservices.DownloadInfo;

class ProgressSetRunnable implements Runnable {
	final DownloadRunnable runnable;
	final int bytes;
	
	ProgressSetRunnable(DownloadRunnable runnable,int bytes){
		this.runnable = runnable;
		this.bytes = bytes;
	}
	
	@Override
	public void run() {
		((DownloadInfo) runnable.adapter.getItem(runnable.position)).bytesDownloaded = bytes;
		runnable.adapter.notifyDataSetChanged();
	}

}
