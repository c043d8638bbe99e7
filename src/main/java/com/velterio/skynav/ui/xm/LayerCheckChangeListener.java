package com.velterio.skynav.ui.xm;

import android.widget.CompoundButton;

class LayerCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
	
	final TileLayerFragment fragment;
	
	LayerCheckChangeListener(TileLayerFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Calling setChecked(false) on another box re-enters this listener with isChecked false; such
	 * calls match no rule below and only resend the selection.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Multiple overlays may be active, except for the combinations below
		
		// If the user checked radar, echo tops, satellite or lightning,
		// uncheck precip type and the coverage layers
		if (isChecked
			&& (buttonView == fragment.chkUSRadar
				|| buttonView == fragment.chkCanRadar
				|| buttonView == fragment.chkPRRadar
				|| buttonView == fragment.chkEchoTops
				|| buttonView == fragment.chkSatellite
				|| buttonView == fragment.chkLightning)) {
			fragment.chkPrecipType.setChecked(false);
			fragment.chkUSCoverage.setChecked(false);
			fragment.chkCanCoverage.setChecked(false);
		}
		
		// If user checked Satellite, uncheck Echos
		if (isChecked && buttonView == fragment.chkSatellite) {
			fragment.chkEchoTops.setChecked(false);
		}
		
		// If user checked Echos, uncheck Satellite
		if (isChecked && buttonView == fragment.chkEchoTops) {
			fragment.chkSatellite.setChecked(false);
		}
		
		// If the user checked precip type or a coverage layer, uncheck
		// radar, echo tops, satellite and lightning
		if (isChecked
			&& (buttonView == fragment.chkPrecipType
				|| buttonView == fragment.chkUSCoverage
				|| buttonView == fragment.chkCanCoverage)) {
			fragment.chkUSRadar.setChecked(false);
			fragment.chkCanRadar.setChecked(false);
			fragment.chkPRRadar.setChecked(false);
			fragment.chkEchoTops.setChecked(false);
			fragment.chkSatellite.setChecked(false);
			fragment.chkLightning.setChecked(false);
		}
		
		// If user checked Precip Type, uncheck USCoverage and CanCoverage
		if (isChecked && buttonView == fragment.chkPrecipType) {
			fragment.chkUSCoverage.setChecked(false);
			fragment.chkCanCoverage.setChecked(false);
		}
		
		// If user checked USCoverage, uncheck PrecipType and CanCoverage
		if (isChecked && buttonView == fragment.chkUSCoverage) {
			fragment.chkPrecipType.setChecked(false);
			fragment.chkCanCoverage.setChecked(false);
		}
		
		// If user checked CanCoverage, uncheck PrecipType and USCoverage
		if (isChecked && buttonView == fragment.chkCanCoverage) {
			fragment.chkUSCoverage.setChecked(false);
			fragment.chkPrecipType.setChecked(false);
		}
		
		// Runs on every call, checked or not, so XMManager always gets the full current state;
		// boxes cleared above are already off when it is read.
		fragment.setSelectedLayers();
	}
	
}
