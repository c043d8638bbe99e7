/*
 * Runs on the UI thread for one tile layer. It re-enables that layer's checkbox in the layer
 * fragment and shows the age of the layer's timestamp in whole minutes. MapStatusUpdater posts one
 * instance for each available layer.
 */
package com.velterio.skynav.ui.map;

import android.widget.TextView;

import com.velterio.skynav.xm.XMManager;

import org.joda.time.DateTime;
import org.joda.time.Duration;

class LayerTimeUpdater implements Runnable {
	final MapStatusUpdater activity;
	final XMManager.XMProductType layerType;
	final DateTime timestamp;

	LayerTimeUpdater(MapStatusUpdater activity, XMManager.XMProductType layerType,
			DateTime timestamp) {
		this.activity = activity;
		this.layerType = layerType;
		this.timestamp = timestamp;
	}

	@Override
	public void run() {
		TextView txtTime = null;
		// Only the seven product types below have a checkbox and time label; any other type leaves
		// txtTime null, and nothing changes.
		if (layerType == XMManager.XMProductType.RADAR) {
			activity.fragment.chkUSRadar.setEnabled(true);
			txtTime = activity.fragment.txtUSRadarTime;
		} else if (layerType == XMManager.XMProductType.CANADA_RADAR) {
			activity.fragment.chkCanRadar.setEnabled(true);
			txtTime = activity.fragment.txtCanRadarTime;
		} else if (layerType == XMManager.XMProductType.PUERTO_RICO_RADAR) {
			activity.fragment.chkPRRadar.setEnabled(true);
			txtTime = activity.fragment.txtPRRadarTime;
		} else if (layerType == XMManager.XMProductType.ECHO_TOPS) {
			activity.fragment.chkEchoTops.setEnabled(true);
			txtTime = activity.fragment.txtEchoTopsTime;
		} else if (layerType == XMManager.XMProductType.SATELLITE_MOSAIC) {
			activity.fragment.chkSatellite.setEnabled(true);
			txtTime = activity.fragment.txtSatelliteTime;
		} else if (layerType == XMManager.XMProductType.USA_COVERAGE) {
			activity.fragment.chkUSCoverage.setEnabled(true);
			txtTime = activity.fragment.txtUSCoverageTime;
		} else if (layerType == XMManager.XMProductType.CANADA_COVERAGE) {
			activity.fragment.chkCanCoverage.setEnabled(true);
			txtTime = activity.fragment.txtCanCoverageTime;
		}

		// A null timestamp still enables the checkbox but leaves the old time text in place.
		if (txtTime != null && timestamp != null) {
			Duration d = new Duration(timestamp, new DateTime());
			// The age is truncated to whole minutes from the standard seconds, so 150 s becomes
			// 2min and 59 s becomes 0min.
			int mins = ((int) d.getStandardSeconds()) / 60;
			txtTime.setText(mins + "min");
		}
	}
}
