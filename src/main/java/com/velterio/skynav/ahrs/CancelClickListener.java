/*
 * Handles the disclaimer's cancel button by unticking the internal AHRS setting; the AHRS's
 * availability is left as it was.
 */
package com.velterio.skynav.ahrs;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

	private final AhrsPreferencesActivity activity;

	CancelClickListener(AhrsPreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.internalAhrsPref.setChecked(false);
	}

}
