package com.velterio.skynav.ui.routes;

/**
 * Updates the ActiveRoute view every 1/10th of a second (100ms).
 */
class UpdateRunnable implements Runnable {
	final ActiveRouteFragment fragment;
	
	UpdateRunnable(ActiveRouteFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		this.fragment.refreshData();
		// Removing pending posts before re-posting keeps a single repeating callback every 100 ms.
		this.fragment.handler.removeCallbacks(this);
		this.fragment.handler.postDelayed(this, 100);
	}
};
