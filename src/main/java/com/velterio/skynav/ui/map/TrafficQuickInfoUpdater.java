/*
 * Refreshes the traffic quick-info fragment and re-posts itself on the fragment's view every 500
 * ms.
 */
package com.velterio.skynav.ui.map;

class TrafficQuickInfoUpdater implements Runnable {
	final TrafficQuickInfoFragment fragment;
	
	TrafficQuickInfoUpdater(TrafficQuickInfoFragment trafficQuickInfoFragment) {
		this.fragment = trafficQuickInfoFragment;
	}
	
	@Override
	public void run() {
		fragment.updateView();
		// The loop stops by itself once the fragment is detached or has no view, since nothing is
		// posted then.
		if (fragment.isAdded() && fragment.getView() != null)
			fragment.getView().postDelayed(this, 500);
	}
}
