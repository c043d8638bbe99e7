package com.velterio.skynav;

/**
 * Runnable that continually updates the status summary via a handler
 */

class StatusRefreshRunnable implements Runnable {
	final ZaonPreferencesActivity activity;
	
	/**
	 * Ctor
	 * @param activity	The preference activity to update 
	 */
	StatusRefreshRunnable(ZaonPreferencesActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.setStatusMessage();
		
		// Removing any pending copy first keeps exactly one queued run, repeating every 500 ms.
		activity.handler.removeCallbacks(this);
		activity.handler.postDelayed(this, 500);
	}
}
