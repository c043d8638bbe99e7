/*
 * Routes airport details the same way as the quick-info activity's listener, but from
 * AirportQuickInfoFragment. The intent is started from the fragment, and the fragment is dismissed
 * instead of an activity being finished.
 */
package com.velterio.skynav.ui.map;

import android.content.Intent;
import android.view.View;

import com.velterio.skynav.Utility;
import com.velterio.skynav.ui.waypoints.AirportInfoActivity;

class FragmentAirportDetailsClickListener implements View.OnClickListener {

	/**
	 * Supplies mAirport and, through getActivity, the intent's context, so the fragment must be
	 * attached when the click arrives.
	 */
	final AirportQuickInfoFragment fragment;
	
	FragmentAirportDetailsClickListener(AirportQuickInfoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		
		// Small screens open AirportInfoActivity. Large screens relaunch MapActivity with
		// ACTION_SHOW_FRAGMENT and className naming the fragment to host.
		if (!Utility.isLargeScreen(true)) {
			intent = new Intent(fragment.getActivity(), AirportInfoActivity.class);
			// The airport goes in as an extra, so its type must be Serializable or Parcelable.
			intent.putExtra("airport", fragment.mAirport);
		}
		else {
			intent = new Intent(fragment.getActivity(), MapActivity.class);
			intent.setAction("com.velterio.skynav.ACTION_SHOW_FRAGMENT");
			intent.putExtra("airport", fragment.mAirport);
			intent.putExtra("className", "com.velterio.skynav.ui.waypoints.AirportInfoFragment");
		}
		fragment.startActivity(intent);
		// Only the fragment is dismissed here; no activity is finished.
		fragment.dismiss();
	}
}
