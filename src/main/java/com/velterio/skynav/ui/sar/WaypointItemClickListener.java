/*
 * Stores the tapped list item, cast to Waypoint, as the fragment's mSelectedWaypoint; a
 * non-Waypoint item would throw ClassCastException.
 */
package com.velterio.skynav.ui.sar;

import android.view.View;
import android.widget.AdapterView;

import com.velterio.skynav.entities.Waypoint;

class WaypointItemClickListener implements AdapterView.OnItemClickListener {
	final BaseFragment fragment;

	WaypointItemClickListener(BaseFragment frag) {
		fragment = frag;
	}
	
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	fragment.mSelectedWaypoint = ((Waypoint)parent.getItemAtPosition(position));
    }
}
