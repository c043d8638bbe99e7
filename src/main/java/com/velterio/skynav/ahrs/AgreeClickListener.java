/*
 * Handles the disclaimer's agree button: ticks the internal AHRS setting, marks the AHRS available
 * and then starts it, in that order.
 */
package com.velterio.skynav.ahrs;

import android.content.DialogInterface;

class AgreeClickListener implements DialogInterface.OnClickListener {

	private final AhrsPreferencesActivity activity;

	AgreeClickListener(AhrsPreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.internalAhrsPref.setChecked(true);
		AHRSManager.getInstance().setIsAvailable(true);
		AHRSManager.getInstance().init();
	}

}
