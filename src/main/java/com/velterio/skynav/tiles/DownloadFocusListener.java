/*
 * On every focus change, whether gained or lost, validates input with false and, if it is valid,
 * refreshes the estimated download size.
 */
package com.velterio.skynav.tiles;

import android.view.View;

class DownloadFocusListener implements View.OnFocusChangeListener
{
	final BaseMapDownloadActivity activity;
	
	DownloadFocusListener( BaseMapDownloadActivity activity )
	{
		this.activity = activity;
	}
	
	@Override
	public void onFocusChange( View input, boolean focused )
	{
		if( activity.validateInput( false ) )
		{
			activity.updateEstimatedSize();
		}
	}
}
