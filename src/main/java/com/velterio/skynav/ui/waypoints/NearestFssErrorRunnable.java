/*
 * Carries a load failure from the nearest-FSS task and, when run, shows the exception's message in
 * a short toast on the fragment's activity.
 */
package com.velterio.skynav.ui.waypoints;

import android.widget.Toast;

class NearestFssErrorRunnable implements Runnable {

	final NearestFssFragment.FssLoadTask holder;
	final Exception error;
	
	NearestFssErrorRunnable(NearestFssFragment.FssLoadTask holder, Exception error) {
		this.holder = holder;
		this.error = error;
	}
	
	public void run() {
		Toast.makeText(holder.fragment.getActivity(), "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
	}
	
}
