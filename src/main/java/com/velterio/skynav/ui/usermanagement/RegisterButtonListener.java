/*
 * Opens RegisterActivity with request code 0, the code that LoginActivity.onActivityResult checks
 * before filling in the new account and logging in.
 */
package com.velterio.skynav.ui.usermanagement;

import android.content.Intent;
import android.view.View;

class RegisterButtonListener implements View.OnClickListener {
	final LoginActivity activity;

	RegisterButtonListener(LoginActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		Intent intent = new Intent(activity, RegisterActivity.class);
		activity.startActivityForResult(intent, 0);
	}
};
