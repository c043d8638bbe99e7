/*
 * Runs on the UI thread to tick the checkbox of each layer that XMManager reports as selected, so
 * the fragment reflects the current selection. It only checks boxes and never unchecks any.
 */
package com.velterio.skynav.ui.xm;

import android.widget.CheckBox;

import com.velterio.skynav.xm.XMManager.XMProductType;

import java.util.List;

class SelectedLayersUpdate implements Runnable {
	final LayerUpdateThread updateThread;
	final List<XMProductType> selectedLayers;

	SelectedLayersUpdate(LayerUpdateThread updateThread, List selectedLayers) {
		this.updateThread = updateThread;
		this.selectedLayers = selectedLayers;
	}
	
	public void run() {
		for (XMProductType productType : selectedLayers) {
			CheckBox chk = null;
			
			if (productType == XMProductType.RADAR) {
				chk = updateThread.fragment.chkUSRadar;
			} else if (productType == XMProductType.CANADA_RADAR) {
				chk = updateThread.fragment.chkCanRadar;
			} else if (productType == XMProductType.PUERTO_RICO_RADAR) {
				chk = updateThread.fragment.chkPRRadar;
			} else if (productType == XMProductType.ECHO_TOPS) {
				chk = updateThread.fragment.chkEchoTops;
			} else if (productType == XMProductType.SATELLITE_MOSAIC) {
				chk = updateThread.fragment.chkSatellite;
			} else if (productType == XMProductType.LIGHTNING) {
				chk = updateThread.fragment.chkLightning;
			} else if (productType == XMProductType.PRECIP_TYPE) {
				chk = updateThread.fragment.chkPrecipType;
			} else if (productType == XMProductType.USA_COVERAGE) {
				chk = updateThread.fragment.chkUSCoverage;
			} else if (productType == XMProductType.CANADA_COVERAGE) {
				chk = updateThread.fragment.chkCanCoverage;
			} else {
				// Types with no matching checkbox are skipped here, so chk is never null below.
				continue;
			}
		
			// When this changes a box's state, it fires LayerCheckChangeListener, which may
			// uncheck conflicting layers and calls setSelectedLayers again.
			chk.setChecked(true);
		}
	}
	
}
