/*
 * Handles dismissal of the airway-routing question by doing nothing, so cancelling leaves the
 * active route unchanged.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.DialogInterface;

class VorAirwayDialogCancelListener implements
		DialogInterface.OnCancelListener {

	final VorAddToRouteListener owner;
	
	VorAirwayDialogCancelListener(VorAddToRouteListener owner) {
		this.owner = owner;
	}
	
	public void onCancel(DialogInterface dialog) {
        // do nothing
	}
	
}
