/*
 * Shows a short toast reading "Error: " followed by the stored exception's message, using the
 * activity of the load task's fragment as context.
 */
package com.velterio.skynav.ui.waypoints;

import android.widget.Toast;

class ShowErrorToastRunnable implements Runnable {

	final NearestWxFragment.WxLoadTask handler;
	final Exception error;

	ShowErrorToastRunnable(NearestWxFragment.WxLoadTask handler, Exception error) {

		this.handler = handler;
		this.error = error;
	}

	@Override
	public void run() {
		Toast.makeText(handler.fragment.getActivity(), "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
	}
}
