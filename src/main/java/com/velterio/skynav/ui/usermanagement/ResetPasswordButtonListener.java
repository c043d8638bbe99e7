/*
 * Opens ResetPasswordActivity from the login screen; it is started without a request code, so no
 * result comes back to the login screen.
 */
package com.velterio.skynav.ui.usermanagement;

import android.content.Intent;
import android.view.View;

class ResetPasswordButtonListener implements View.OnClickListener {
	final LoginActivity activity;

	ResetPasswordButtonListener(LoginActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		Intent intent = new Intent(activity, ResetPasswordActivity.class);
		activity.startActivity(intent);
	}
};
