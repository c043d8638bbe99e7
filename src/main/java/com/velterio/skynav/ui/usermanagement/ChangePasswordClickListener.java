/*
 * Routes clicks on the change-password submit button to ChangePasswordActivity.changePassword,
 * which does all validation and the update.
 */
package com.velterio.skynav.ui.usermanagement;

import android.view.View;

class ChangePasswordClickListener implements View.OnClickListener {
	final ChangePasswordActivity activity;

	ChangePasswordClickListener(ChangePasswordActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		
		activity.changePassword();
		
	}
};
