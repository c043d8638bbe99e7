/*
 * Runs on the UI thread for one tile layer reported by LayerUpdateThread. It enables that layer's
 * checkbox on TileLayerFragment and shows in the layer's time label how many whole minutes old the
 * layer's timestamp is. A null timestamp still enables the checkbox but leaves the label as it
 * was.
 */
package com.velterio.skynav.ui.xm;

import android.widget.TextView;

import com.velterio.skynav.xm.XMManager.XMProductType;

import org.joda.time.DateTime;
import org.joda.time.Duration;

class LayerTimeUpdate implements Runnable {
	
	final LayerUpdateThread updateThread;
	final XMProductType productType;
	final DateTime timestamp;

	LayerTimeUpdate(LayerUpdateThread updateThread, XMProductType productType, DateTime timestamp) {
		this.updateThread = updateThread;
		this.productType = productType;
		this.timestamp = timestamp;
	}
	
	public void run() {
		TextView txt = null;
		
		// Each branch pairs one product type with its checkbox and time label; LIGHTNING has no
		// branch here because LightningTimeUpdate handles it.
		if (productType == XMProductType.RADAR) {
			updateThread.fragment.chkUSRadar.setEnabled(true);
			txt = updateThread.fragment.txtUSRadarTime;
		} else if (productType == XMProductType.CANADA_RADAR) {
			updateThread.fragment.chkCanRadar.setEnabled(true);
			txt = updateThread.fragment.txtCanRadarTime;
		} else if (productType == XMProductType.PUERTO_RICO_RADAR) {
			updateThread.fragment.chkPRRadar.setEnabled(true);
			txt = updateThread.fragment.txtPRRadarTime;
		} else if (productType == XMProductType.ECHO_TOPS) {
			updateThread.fragment.chkEchoTops.setEnabled(true);
			txt = updateThread.fragment.txtEchoTopsTime;
		} else if (productType == XMProductType.SATELLITE_MOSAIC) {
			updateThread.fragment.chkSatellite.setEnabled(true);
			txt = updateThread.fragment.txtSatelliteTime;
		} else if (productType == XMProductType.PRECIP_TYPE) {
			updateThread.fragment.chkPrecipType.setEnabled(true);
			txt = updateThread.fragment.txtPrecipTypeTime;
		} else if (productType == XMProductType.USA_COVERAGE) {
			updateThread.fragment.chkUSCoverage.setEnabled(true);
			txt = updateThread.fragment.txtUSCoverageTime;
		} else if (productType == XMProductType.CANADA_COVERAGE) {
			updateThread.fragment.chkCanCoverage.setEnabled(true);
			txt = updateThread.fragment.txtCanCoverageTime;
		}
		
		if (timestamp != null) {
			// The age is measured from the layer timestamp to the device's current time.
			Duration duration = new Duration(timestamp, new DateTime());
			// The cast applies to the seconds before dividing, so the result is truncated whole
			// minutes: a timestamp 150 seconds old shows as 2min.
			int minAgo = (int) duration.getStandardSeconds() / 60;
			
			txt.setText(minAgo + "min");
		}
	}
	
}
