/*
 * Builds the two-item context menu for a row of ListRoutesActivity's cursor-backed list. It stores
 * that row's route id in the activity's selectedRouteId.
 */
package com.velterio.skynav.ui.routes;

import android.database.Cursor;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

/**
 * Builds context menu for items on ListRoutesActivity
 */
class RouteContextMenuListener implements View.OnCreateContextMenuListener {

	final ListRoutesActivity activity;
	
	RouteContextMenuListener(ListRoutesActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The adapter item is a Cursor positioned at the pressed row. Column 0 is read as the
		// route id and column 1 as the menu title.
		Cursor adapter = ((Cursor)activity.getListAdapter().getItem(info.position));
		activity.selectedRouteId = adapter.getInt(0);
		menu.setHeaderTitle(adapter.getString(1));
		menu.add(0, 0, 0, "Activate Route");
		menu.add(0, 1, 1, "Delete Route");
	}

}
