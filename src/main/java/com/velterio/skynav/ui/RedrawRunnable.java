/*
 * Invalidates the viewer and reposts itself, redrawing every 250 ms until its callbacks are
 * removed.
 */
package com.velterio.skynav.ui;

class RedrawRunnable implements Runnable {

	final ImageViewer viewer;
	
	RedrawRunnable(ImageViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override
	public void run() {
		viewer.invalidate();
		viewer.postDelayed(this, 250);
	}
}
