/*
 * UI-thread update for the lightning layer: it enables the lightning checkbox and, when a
 * timestamp exists, shows its age truncated to whole minutes, as LayerTimeUpdater does.
 */
package com.velterio.skynav.ui.map;

import org.joda.time.DateTime;
import org.joda.time.Duration;

class LightningTimeUpdater implements Runnable {
	final MapStatusUpdater owner;
	final DateTime timestamp;

	LightningTimeUpdater(MapStatusUpdater owner, DateTime timestamp) {
		this.owner = owner;
		this.timestamp = timestamp;
	}

	@Override
	public void run() {
		owner.fragment.chkLightning.setEnabled(true);
		if (timestamp != null) {
			Duration d = new Duration(timestamp, new DateTime());
			int mins = ((int)d.getStandardSeconds())/60;
			owner.fragment.txtLightningTime.setText(mins + "min");
		}
	}
}
