/*
 * Opens the map screen at the fragment's NDB. onClick packs the NDB's coordinates into an
 * ACTION_MOVE_TO intent, starts the map, and closes the host activity unless that activity is
 * already the map.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velterio.skynav.ui.map.MapActivity;

class MoveToClickListener implements View.OnClickListener
{
	final NDBInfoFragment fragment;
	
	MoveToClickListener(NDBInfoFragment fragment)
	{
		this.fragment = fragment;
	}

	public void onClick(View v)
	{
		Intent intent = new Intent(fragment.getActivity(), MapActivity.class);
		intent.setAction("com.velterio.skynav.ACTION_MOVE_TO");
		Bundle b = new Bundle();
		// Latitude is read from the y coordinate and longitude from x.
		b.putDouble("latitude", fragment.ndb.getCoordinates().y);
		b.putDouble("longitude", fragment.ndb.getCoordinates().x);
		intent.putExtras(b);
		fragment.startActivity(intent);
		if(!(fragment.getActivity() instanceof MapActivity))
			fragment.getActivity().finish();
	}
}
