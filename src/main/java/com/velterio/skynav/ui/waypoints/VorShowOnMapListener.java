/*
 * Opens the map with a move-to action carrying the VOR's latitude (coordinate y) and longitude
 * (coordinate x) as extras, then closes the info activity unless it is already the map.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velterio.skynav.ui.map.MapActivity;

class VorShowOnMapListener implements View.OnClickListener {

	final VORInfoFragment fragment;
	
	VorShowOnMapListener(VORInfoFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
		// show on the map
		final Intent intent = new Intent(fragment.getActivity(), MapActivity.class);
		intent.setAction("com.velterio.skynav.ACTION_MOVE_TO");
		final Bundle extras = new Bundle();
		extras.putDouble("latitude", fragment.vor.getCoordinates().y);
		extras.putDouble("longitude", fragment.vor.getCoordinates().x);
		intent.putExtras(extras);
		fragment.startActivity(intent);
    	if (!(fragment.getActivity() instanceof MapActivity)) fragment.getActivity().finish();
	}
	
}
