/*
 * Opens the runway extensions dialog for the activity's airport, reaching the activity through the
 * updater that attached this listener.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

import com.velterio.skynav.entities.Airport;

class RunwayExtensionsClickListener implements View.OnClickListener {
	final AirportQuickInfoUpdater parent;
	
	RunwayExtensionsClickListener(AirportQuickInfoUpdater parent) {
		this.parent = parent;
	}
	
	@Override
	public void onClick(View v) {
		Airport.showRunwayExtensionsDialog(parent.activity, parent.activity.airport);
	}
}
