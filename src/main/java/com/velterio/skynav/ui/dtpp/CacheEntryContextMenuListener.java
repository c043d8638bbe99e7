/*
 * Builds the context menu for one chart row of a cursor-backed list, titled with column 5 of that
 * row and holding one delete entry.
 */
package com.velterio.skynav.ui.dtpp;

import android.database.Cursor;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

class CacheEntryContextMenuListener implements View.OnCreateContextMenuListener
{
	final DTPPAirportDetailsActivity.ChartListAdapter adapter;
	
	final Cursor cursor;
	
	final int position;
	
	CacheEntryContextMenuListener(DTPPAirportDetailsActivity.ChartListAdapter adapter, Cursor cursor)
	{
		this.adapter = adapter;
		
		this.cursor = cursor;
		
		// The row is captured here, so the cursor must already sit on this listener's row when it
		// is constructed.
		this.position = cursor.getPosition();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		
		@SuppressWarnings("unused")
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		// The cursor is shared across rows, so it is moved back to the captured row before it is
		// handed to the activity and read.
		cursor.moveToPosition(position);
		adapter.activity.cursor = cursor;
		
		menu.setHeaderTitle(adapter.activity.cursor.getString(5));
		
		menu.add(0, 0, 0, "Delete Cached File");
	}
}
