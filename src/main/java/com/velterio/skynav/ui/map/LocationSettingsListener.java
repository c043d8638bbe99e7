package com.velterio.skynav.ui.map;

import android.content.Intent;

import com.velterio.skynav.ConfirmDialogFragment;

class LocationSettingsListener implements ConfirmDialogFragment.OnDialogResultListener {
	final MapActivity activity;
	
	LocationSettingsListener(MapActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onAccept() {
		// Open the system's Location Settings screen so they can change their location settings
		Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// The map activity stays open underneath the settings screen.
		activity.startActivity(i);
	}
	
	/**
	 * Rejecting leaves location settings unchanged and opens nothing.
	 */
	@Override
	public void onReject() {
		// Intentional no-op
	}
}
