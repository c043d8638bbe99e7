/*
 * Redraws the view and then reposts itself on it, repeating every 250 ms.
 */
package com.velterio.skynav.ui.dtpp;

class InvalidateLoopRunnable implements Runnable
{
	final PinchImageView view;
	
	InvalidateLoopRunnable(PinchImageView view)
	{
		this.view = view;
	}
	
	@Override
	public void run()
	{
		view.invalidate();
		view.postDelayed(this, 250);
	}	
}
