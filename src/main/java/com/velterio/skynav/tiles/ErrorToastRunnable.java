/*
 * Shows a long toast in the download's activity with the captured exception's message appended. A
 * null message appears as the text "null".
 */
package com.velterio.skynav.tiles;

import android.widget.Toast;

class ErrorToastRunnable implements Runnable
{
	final BaseMapDownloadActivity.DownloadThread download;
	final Exception exception;
	
	ErrorToastRunnable( BaseMapDownloadActivity.DownloadThread download, Exception exception )
	{
		this.download = download;
		this.exception = exception;
	}
	
	@Override
	public void run()
	{				
		Toast.makeText( download.activity, "An error occured: " + exception.getMessage(), Toast.LENGTH_LONG ).show();
	} 
}
