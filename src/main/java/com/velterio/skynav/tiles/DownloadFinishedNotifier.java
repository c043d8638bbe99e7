/*
 * Closes the download progress dialog and then shows a confirmation dialog that cannot be
 * cancelled, through the activity's fragment manager. Any exception from these steps is printed
 * and swallowed.
 */
package com.velterio.skynav.tiles;

import com.velterio.skynav.ConfirmDialogFragment;

class DownloadFinishedNotifier implements Runnable
{
	final BaseMapDownloadActivity.DownloadThread download;
	
	DownloadFinishedNotifier( BaseMapDownloadActivity.DownloadThread download )
	{
		this.download = download;
	}
	
	@Override
	public void run()
	{
		try
		{
			download.progressDialog.dismiss();
			
			new ConfirmDialogFragment()
			.setTitle( "Download Finished" )
			.setMessage( "The base map has finished downloading." )
			.setIsCancelable( false )
			.show( download.activity.getFragmentManager(), null );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
}
