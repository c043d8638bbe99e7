/*
 * Acts on a choice from the airport menu dialog by its index: direct-to, add to the active route,
 * runway extensions, winds aloft, move the main map, or open a web page for the airport. Each case
 * reads the airport held in the fragment's mAirport. An index outside 0–5 does nothing, so the
 * order of these cases must match the order of the menu entries.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.ui.map.MapActivity;
import com.velterio.skynav.ui.map.MapFragment;
import com.velterio.skynav.ui.wx.WindsAloftSlice;

class AirportMenuDialogListener implements DialogInterface.OnClickListener {
	final AirportInfoFragment fragment;

	AirportMenuDialogListener(AirportInfoFragment fragment) {

		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 0:
				this.fragment.directTo();
				break;
			case 1:
				Application.getInstance().getActiveRoute().addWaypoint(this.fragment.mAirport);
				Toast.makeText(this.fragment.getActivity(), "Added " + this.fragment.mAirport.getName() + " to the active route", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				MapFragment.activateRunwayExtensions(this.fragment.mAirport.location_id, this.fragment.mAirport.icao_id);
				break;
			case 3:
				final Intent windsAloft = new Intent(this.fragment.getActivity(), WindsAloftSlice.class);
				Bundle bundle = new Bundle();
				// Coordinates keep latitude in y and longitude in x; here they go under the keys
				// "lat" and "lon", while the map case below uses "latitude" and "longitude".
				bundle.putDouble("lat", this.fragment.mAirport.getCoordinates().y);
				bundle.putDouble("lon", this.fragment.mAirport.getCoordinates().x);
				windsAloft.putExtras(bundle);
				this.fragment.startActivity(windsAloft);
				break;
			case 4:
				final Intent mainMap = new Intent(this.fragment.getActivity(), MapActivity.class);
				bundle = new Bundle();
				bundle.putDouble("latitude",  this.fragment.mAirport.getCoordinates().y);
				bundle.putDouble("longitude", this.fragment.mAirport.getCoordinates().x);
				mainMap.putExtras(bundle);
				mainMap.setAction("com.velterio.skynav.ACTION_MOVE_TO");
				this.fragment.startActivity(mainMap);
				// The hosting activity is closed unless it is itself a MapActivity.
				if (!(this.fragment.getActivity() instanceof MapActivity)) this.fragment.getActivity().finish();
				break;
			case 5:
				// The location identifier is the fallback, and a non-empty ICAO code replaces it,
				// so an airport with a null or empty icao_id still gets a page address.
				String icaoId = this.fragment.mAirport.location_id;
				if (this.fragment.mAirport.icao_id != null && !this.fragment.mAirport.icao_id.equals(""))
					icaoId = this.fragment.mAirport.icao_id;
				Uri skyVectorUrl = Uri.parse("http://skyvector.com/airport/" + icaoId);
				Intent browser = new Intent(Intent.ACTION_VIEW, skyVectorUrl);
				this.fragment.startActivity(browser);
				break;
		}
	}
}
