/*
 * Closes RegisterActivity when its loading dialog is cancelled, returning to the login screen
 * without a result.
 */
package com.velterio.skynav.ui.usermanagement;

import android.content.DialogInterface;

class RegisterCancelListener implements DialogInterface.OnCancelListener {
	final RegisterActivity activity;

	RegisterCancelListener(RegisterActivity activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
};
