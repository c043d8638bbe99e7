/*
 * Runs on the UI thread to enable the lightning checkbox and, when a timestamp exists, to show its
 * age in truncated minutes; for example, a timestamp 59 seconds old shows 0min.
 */
package com.velterio.skynav.ui.xm;

import org.joda.time.DateTime;
import org.joda.time.Duration;

class LightningTimeUpdate implements Runnable {
	
	final LayerUpdateThread updateThread;
	final DateTime timestamp;

	LightningTimeUpdate(LayerUpdateThread updateThread, DateTime timestamp) {
		this.updateThread = updateThread;
		this.timestamp = timestamp;
	}
	
	
	public void run() {
		updateThread.fragment.chkLightning.setEnabled(true);
		
		if (timestamp != null) {
			Duration duration = new Duration(timestamp, new DateTime());
			int minAgo = (int) duration.getStandardSeconds() / 60;
			updateThread.fragment.txtLightningTime.setText(minAgo + "min");
		}
	}
	
}
