package com.velterio.skynav.ui.dtpp;

import android.widget.CompoundButton;
import android.widget.SimpleCursorAdapter;

import com.velterio.skynav.Application;

/**
 * Makes the checked row's chart the selected one (Application.altitudeSource holds the selected
 * chart's record id, which the map's plate button opens).
 */
class PositionCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{
	final DTPPAirportDetailsActivity.ChartListAdapter adapter;
	
	final int position;
	
	PositionCheckedChangeListener(DTPPAirportDetailsActivity.ChartListAdapter adapter, int position)
	{
		this.adapter = adapter;
		
		this.position = position;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Checking stores this row's record id and redraws the list. Unchecking clears the
		// selection to -1.
		if (isChecked)
		{
			Application.getInstance().altitudeSource = position;
			((SimpleCursorAdapter)adapter.activity.getListAdapter()).notifyDataSetChanged();
		}
		else
		{
			Application.getInstance().altitudeSource = -1;
		}
	}
}
