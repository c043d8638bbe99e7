/*
 * Handles the OK button of the device-ID dialog in LoginActivity; onClick is empty, so pressing OK
 * only closes the dialog.
 */
package com.velterio.skynav.ui.usermanagement;

import android.content.DialogInterface;

class DeviceIdOkListener implements DialogInterface.OnClickListener {
	final LoginActivity activity;

	DeviceIdOkListener(LoginActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		
	}
};
