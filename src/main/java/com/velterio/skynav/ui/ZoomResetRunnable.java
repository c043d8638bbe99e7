/*
 * Resets the activity's viewer to the unzoomed scale, centered in the view.
 */
package com.velterio.skynav.ui;

class ZoomResetRunnable implements Runnable {
	
	final ViewImageActivity activity;
	
	ZoomResetRunnable(ViewImageActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.imageViewer.zoomTo(1);
	}
}
