/*
 * Rewrites the settings status summary and reposts itself every 500 ms on the activity's handler
 * until SettingsActivity.onStop removes it.
 */
package com.velterio.skynav.bluetoothgps;

class StatusRefreshTask implements Runnable {
	final SettingsActivity activity;
	
	StatusRefreshTask(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.setStatusMessage();
		
		// Removing any pending copy before postDelayed keeps at most one refresh scheduled.
		activity.handler.removeCallbacks(this);
		activity.handler.postDelayed(this, 500);
		
	}
}
