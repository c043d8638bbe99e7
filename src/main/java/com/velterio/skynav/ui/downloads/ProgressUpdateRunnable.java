/*
 * Moves the tile-download progress dialog to the given value, dropping any fraction, so 42.9 shows
 * as 42.
 */
package com.velterio.skynav.ui.downloads;

class ProgressUpdateRunnable implements Runnable {
	final BulkDownloadActivity.TileDownloadThread owner;
	final float progress;
	
	ProgressUpdateRunnable(BulkDownloadActivity.TileDownloadThread owner, float progress){
		this.owner = owner;
		this.progress = progress;
	}
	
	@Override
	public void run() {
		owner.progressDialog.setProgress((int)progress);
	}
}
