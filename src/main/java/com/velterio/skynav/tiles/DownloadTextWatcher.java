/*
 * Watches a text field of the base map download screen and, after each edit, has the activity
 * recheck the form and work out the size again. The two earlier callbacks do nothing.
 */
package com.velterio.skynav.tiles;

import android.text.Editable;
import android.text.TextWatcher;

class DownloadTextWatcher implements TextWatcher
{
	/**
	 * Every check and size update goes through this activity, which must outlive the watcher.
	 */
	final BaseMapDownloadActivity activity;
	
	DownloadTextWatcher( BaseMapDownloadActivity activity )
	{
		this.activity = activity;
	}
	
	@Override
	public void beforeTextChanged( CharSequence text, int start, int count, int after )
	{
	}
	
	@Override
	public void onTextChanged( CharSequence text, int start, int before, int count )
	{
	}
	
	/**
	 * After each edit, refreshes the size estimate if validateInput(false) accepts the form.
	 */
	@Override
	public void afterTextChanged( Editable text )
	{
		if( activity.validateInput( false ) )
		{
			activity.updateEstimatedSize();
		}
	}
}
