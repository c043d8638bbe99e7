/*
 * Pushes a captured progress value into the download's progress dialog. The float is truncated
 * toward zero, so 42.9 shows as 42.
 */
package com.velterio.skynav.tiles;

class ProgressUpdater implements Runnable
{
	final BaseMapDownloadActivity.DownloadThread download;
	final float progress;
	
	ProgressUpdater( BaseMapDownloadActivity.DownloadThread download, float progress )
	{
		this.download = download;
		this.progress = progress;
	}
	
	@Override
	public void run()
	{				
		download.progressDialog.setProgress( (int)( progress ) );
	} 
}
