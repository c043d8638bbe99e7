/*
 * Handles the viewer's single-finger gestures: a double tap returns a zoomed-in image to the
 * unzoomed, centered state, and scrolling pans it.
 */
package com.velterio.skynav.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

class ViewerGestureListener extends GestureDetector.SimpleOnGestureListener {

	final ImageViewer viewer;

	ViewerGestureListener(ImageViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		float currentScale = viewer.getScale();
		if (currentScale > 1f) viewer.zoomTo(1f);
		viewer.invalidate();
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Scroll distances are the previous position minus the current one, so they are negated to
		// move the image with the finger.
		viewer.postTranslate(-distanceX, -distanceY);
		// Applied at once, since a wrapped view is not redrawn through the viewer's onDraw.
		viewer.imageView.setImageMatrix(viewer.getImageViewMatrix());
		viewer.invalidate();
		return true;
	}
}
