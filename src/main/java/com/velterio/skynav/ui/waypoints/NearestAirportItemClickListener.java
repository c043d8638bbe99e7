/*
 * Opens an airport quick-info dialog when a row in the nearest-airports list is tapped, shown
 * through the fragment's fragment manager under the tag "quick_info".
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;
import android.widget.AdapterView;

import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.AirportQuickInfoFragment;

class NearestAirportItemClickListener implements AdapterView.OnItemClickListener {
	final NearestAirportsFragment fragment;
	
	NearestAirportItemClickListener(NearestAirportsFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
		Waypoint wpt = (Waypoint)adapter.getItemAtPosition(pos);
		
		// Rows holding any other Waypoint type are ignored.
		if (wpt instanceof Airport) {
			AirportQuickInfoFragment newFragment = AirportQuickInfoFragment.newInstance((Airport)wpt);
			newFragment.show(fragment.getFragmentManager(), "quick_info");
		}
	}
}
