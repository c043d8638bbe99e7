/*
 * Adds the fragment's NDB to the active route when its button is clicked. If the route's last
 * waypoint and the NDB share an airway, a dialog asks whether to route via that airway. The yes,
 * no and cancel listeners then take over the choice. Otherwise the NDB is appended directly, and a
 * host activity other than the map is closed.
 */
package com.velterio.skynav.ui.waypoints;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.data.AirwayData;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.MapActivity;

class NdbRouteClickListener implements View.OnClickListener
{

	@Override
	public void onClick(View v)
	{
		AirwayData aw = new AirwayData();
		Waypoint first = Application.getInstance().getActiveRoute().getLastWaypoint();
		final Navaid second = fragment.ndb;
		
		try
		{
			// With no last waypoint the airway lookup is skipped and the NDB is added directly.
			if(first != null && aw.areWaypointsOnAirway(first, second))
			{
				//Ask if user wants to use airway
				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
				builder.setTitle("Airway Routing");
				builder.setCancelable(true);
				builder.setPositiveButton("Yes", new ShowAirwayInfoClickListener(this, first, second));
				builder.setNegativeButton("No", new AddNdbClickListener(this));
				builder.setOnCancelListener(new AirwayCancelListener(this));
				
				builder.setMessage("Route via airway?");
				
				builder.create().show();
			}
			else
			{
				//Not on an airway
				Application.getInstance().getActiveRoute().addWaypoint(fragment.ndb);
				if(!(fragment.getActivity() instanceof MapActivity))
					fragment.getActivity().finish();
			}
		}
		catch(Exception e)
		{
			// Any lookup or dialog failure is only logged, so the route is left as it was.
			Log.e("SkyNav", e.getMessage());
		}
	}

	final NDBInfoFragment fragment;
	
	NdbRouteClickListener(NDBInfoFragment frag)
	{
		fragment = frag;
	}
}
