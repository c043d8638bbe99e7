/*
 * Writes this row's position into the application-wide altitudeSource when its checkbox is ticked,
 * and writes -1 when it is unticked.
 */
package com.velterio.skynav.ui.waypoints;

import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.velterio.skynav.Application;

class ActiveItemCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final AirportInfoFragment.DtppChartAdapter owner;
	final int position;
	final ListView listView;

	ActiveItemCheckedListener(AirportInfoFragment.DtppChartAdapter owner, int position, ListView listView) {

		this.owner = owner;
		this.position = position;
		this.listView = listView;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
		// Only the ticking branch makes the list's adapter rebind its rows; unticking changes the
		// value with no redraw.
		if (b) {
			Application.getInstance().altitudeSource = position;
			((SimpleCursorAdapter) this.listView.getAdapter()).notifyDataSetChanged();
		} else {
			Application.getInstance().altitudeSource = -1;
		}
	}
}
