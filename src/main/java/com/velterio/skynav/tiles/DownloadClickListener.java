/*
 * On a click, validates the activity's input with true and starts the download only when
 * validation passes.
 */
package com.velterio.skynav.tiles;

import android.view.View;

class DownloadClickListener implements View.OnClickListener
{
	final BaseMapDownloadActivity activity;
	
	DownloadClickListener( BaseMapDownloadActivity activity )
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick( View input )
	{
		if( activity.validateInput( true ) )
		{
			activity.startDownload();
		}
	}
}
