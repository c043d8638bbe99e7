/*
 * Opens airport info on its procedures from the quick-info fragment. It works like the details
 * listener, with the showProcedures extra added and the screen-size test written the other way
 * round for the same two targets.
 */
package com.velterio.skynav.ui.map;

import android.content.Intent;
import android.view.View;

import com.velterio.skynav.Utility;
import com.velterio.skynav.ui.waypoints.AirportInfoActivity;

class FragmentAirportProceduresClickListener implements View.OnClickListener {
	/**
	 * mAirport is read at click time, so the airport shown at that moment is the one sent.
	 */
	final AirportQuickInfoFragment fragment;
	
	FragmentAirportProceduresClickListener(AirportQuickInfoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;

		// Both branches pass showProcedures=true and the airport. Large screens relaunch
		// MapActivity to host AirportInfoFragment; small screens open AirportInfoActivity.
		if (Utility.isLargeScreen(true)) {
			intent = new Intent(fragment.getActivity(), MapActivity.class);
			intent.setAction("com.velterio.skynav.ACTION_SHOW_FRAGMENT");
			// The receiver has to read showProcedures and pass it on to AirportInfoFragment, or
			// the info opens without the procedures.
			intent.putExtra("showProcedures", true);
			intent.putExtra("airport", fragment.mAirport);
			intent.putExtra("className", "com.velterio.skynav.ui.waypoints.AirportInfoFragment");
		}
		else {
			intent = new Intent(fragment.getActivity(), AirportInfoActivity.class);
			intent.putExtra("showProcedures", true);
			intent.putExtra("airport", fragment.mAirport);
		}
		
		// Starts the activity before dismissing, while the fragment is still attached.
		fragment.startActivity(intent);
		fragment.dismiss();
	}
}
