/*
 * Click handler that opens the map from the fragment's activity, then finishes that activity
 * unless it is itself a MapActivity, so it does not remain underneath the map.
 */
package com.velterio.skynav.ui.routes;

import android.content.Intent;
import android.view.View;

import com.velterio.skynav.ui.map.MapActivity;

/**
 * Opens the map view.
 */
class ViewMapClickListener implements View.OnClickListener {
	final ActiveRouteFragment fragment;
	
	ViewMapClickListener(ActiveRouteFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this.fragment.getActivity(), MapActivity.class);
		this.fragment.startActivity(intent);
		
		if (!(this.fragment.getActivity() instanceof MapActivity)) {
			this.fragment.getActivity().finish();
		}
	}
};
