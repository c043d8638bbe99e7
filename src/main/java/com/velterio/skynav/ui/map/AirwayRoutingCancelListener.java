/*
 * Cancel listener for the activity's airway-routing dialog; cancelling runs no code, so the route
 * stays as it was.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

class AirwayRoutingCancelListener implements DialogInterface.OnCancelListener {
	final ActivityAddToRouteClickListener owner;

	AirwayRoutingCancelListener(ActivityAddToRouteClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}
}
