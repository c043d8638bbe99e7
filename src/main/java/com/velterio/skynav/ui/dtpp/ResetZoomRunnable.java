/*
 * Zooms the fragment's chart image back to scale 1 when run.
 */
package com.velterio.skynav.ui.dtpp;

class ResetZoomRunnable implements Runnable
{
	final DTPPFragment fragment;
	
	ResetZoomRunnable(DTPPFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void run() {
		fragment.imgView.zoomTo(1.0f);
	}
	
}
