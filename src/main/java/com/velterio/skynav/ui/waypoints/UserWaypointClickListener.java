/*
 * Opens a quick-info dialog when a user waypoint is tapped in a list, using the host fragment's
 * FragmentManager.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;
import android.widget.AdapterView;

import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.UserWaypointQuickInfoFragment;

class UserWaypointClickListener implements AdapterView.OnItemClickListener
{
	private final NearestUserWpFragment fragment;

	UserWaypointClickListener(NearestUserWpFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
	{
		Waypoint wp = (Waypoint)parent.getItemAtPosition(pos);
		// Items of any other waypoint type are ignored, since
		// UserWaypointQuickInfoFragment.newInstance takes only a UserWaypoint.
		if (wp instanceof UserWaypoint)
		{
			UserWaypointQuickInfoFragment f = UserWaypointQuickInfoFragment.newInstance((UserWaypoint)wp);
			f.show(fragment.getFragmentManager(), "quick_info");
		}
	}
}
