package com.velterio.skynav;

// Handles the user's choice in the cancel update dialog on the preferences screen

class PreferencesCancelUpdateListener implements Utility.CancelUpdateResultListener {

	private final PreferencesActivity activity;
	
	PreferencesCancelUpdateListener(PreferencesActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Cancelling rebuilds the preference screen; continuing the update closes this activity
	 * instead.
	 */
	@Override
	public void onUpdateCanceled() {
		activity.setupPreferences();
	}

	@Override
	public void onUpdateContinued() {
		activity.finish();
	}
}
