/*
 * Cancelling the dialog only sets the download thread's cancelled flag. Nothing here interrupts or
 * stops that thread.
 */
package com.velterio.skynav.tiles;

import android.content.DialogInterface;

class DownloadCancelListener implements DialogInterface.OnCancelListener
{
	final BaseMapDownloadActivity.DownloadThread download;
	
	DownloadCancelListener( BaseMapDownloadActivity.DownloadThread download )
	{
		this.download = download;
	}

	@Override
	public void onCancel( DialogInterface dialog )
	{
		download.cancelled = true;
	}
}
