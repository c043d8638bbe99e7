/*
 * Shows an exception's message as a short toast on the owning fragment's activity; a null message
 * produces the text "Error: null".
 */
package com.velterio.skynav.ui.waypoints;

import android.widget.Toast;

class ToastErrorRunnable implements Runnable
{
	private final Exception exception;
	private final NearestUserWpFragment.UserWaypointLoadTask owner;
	
	ToastErrorRunnable(NearestUserWpFragment.UserWaypointLoadTask owner, Exception exception)
	{
		this.owner = owner;
		this.exception = exception;
	}
	
	@Override
	public void run()
	{
		Toast.makeText(owner.fragment.getActivity(), "Error: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
	}
}
