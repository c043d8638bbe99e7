/*
 * Polling step for the diagnostics screen: refreshes the status, then replaces any pending copy of
 * itself with one due in 500 ms.
 */
package com.velterio.skynav.adsb;

class DiagnosticsRefreshRunnable implements Runnable {

	final ADSBDiagnosticsActivity activity;

	DiagnosticsRefreshRunnable(ADSBDiagnosticsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.refreshStatus();

		activity.handler.removeCallbacks(this);
		activity.handler.postDelayed(this, 500L);
	}

}
