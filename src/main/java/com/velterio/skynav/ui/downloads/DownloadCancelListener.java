/*
 * When the tile-download progress dialog is cancelled, sets the cancelled flag on the download
 * thread that owns the dialog.
 */
package com.velterio.skynav.ui.downloads;

import android.content.DialogInterface;

class DownloadCancelListener implements DialogInterface.OnCancelListener {
	final BulkDownloadActivity.TileDownloadThread activityHolder;

	DownloadCancelListener(BulkDownloadActivity.TileDownloadThread activityHolder) {
		this.activityHolder = activityHolder;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.activityHolder.cancelled = true;
	}
}
