/*
 * Shows a long toast with the message of an exception raised during the tile download, using the
 * activity held by the download thread.
 */
package com.velterio.skynav.ui.downloads;

import android.widget.Toast;

class DownloadErrorToastRunnable implements Runnable {
	final BulkDownloadActivity.TileDownloadThread owner;
	final Exception exception;
	
	DownloadErrorToastRunnable(BulkDownloadActivity.TileDownloadThread owner, Exception exception){
		this.owner = owner;
		this.exception = exception;
	}
	
	@Override
	public void run() {
		Toast.makeText(owner.activity, "An error occurred: " + exception.getMessage(), Toast.LENGTH_LONG).show();
	}
}
