/*
 * When run, asks the given map view to schedule a GPS update.
 */
package com.velterio.skynav.ui.map;

class MapViewRefresher implements Runnable {
	final MapView2 view;
	
	MapViewRefresher(MapView2 v) {
		this.view = v;
	}
	
	@Override
	public void run() {
		view.scheduleGpsUpdate();
	}
}
