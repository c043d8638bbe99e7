/*
 * Hides the zoom controls of the map fragment in the "left" slot when run.
 */
package com.velterio.skynav.ui.map;

import android.app.Fragment;

class ZoomControlsHider implements Runnable {
	final MapActivity activity;
	
	ZoomControlsHider(MapActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		Fragment f = activity.getFragmentManager().findFragmentByTag("left");
		// Does nothing if the "left" slot is empty or holds some other fragment.
		if (f instanceof MapFragment)
			((MapFragment)f).setZoomControlsVisible(false);
	}
}
