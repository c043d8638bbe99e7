/*
 * Gestures for the pinch image view: a double tap resets a zoomed-in view to scale 1, and a drag
 * pans by the negated scroll distance.
 */
package com.velterio.skynav.ui.dtpp;

import android.view.GestureDetector;
import android.view.MotionEvent;

class PinchGestureListener extends GestureDetector.SimpleOnGestureListener
{
	final PinchImageView view;
	
	PinchGestureListener(PinchImageView view)
	{
		this.view = view;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		if (view.getScale() > 1.0f)
			view.zoomTo(1.0f);
		view.invalidate();
		return true;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		view.postTranslate(-distanceX, -distanceY);
		view.invalidate();
		return true;
	}
}
