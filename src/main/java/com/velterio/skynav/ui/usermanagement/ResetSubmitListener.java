/*
 * Sends a password reset request through UserComponent for the entered email when the reset form's
 * submit button is pressed.
 */
package com.velterio.skynav.ui.usermanagement;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velterio.skynav.UserComponent;

class ResetSubmitListener implements View.OnClickListener {
	final ResetPasswordActivity activity;
	final EditText emailText;

	ResetSubmitListener(ResetPasswordActivity activity, EditText emailText) {
		this.activity = activity;
		this.emailText = emailText;
	}

	public void onClick(View v) {
		String email = emailText.getText().toString();
		boolean success = true;
		
		// An empty email is rejected with a toast before any request is made.
		if (email.length() == 0) {
			Toast.makeText(activity, "Enter your email address", 
    				Toast.LENGTH_LONG).show();
			return;
		}
			
		try {
			UserComponent comp = new UserComponent();
			success = comp.resetPassword(email);
		}
		catch (Exception e) {
			Log.e("SkyNav", "Reset Password: " + e.toString());
			// An exception is treated like a false result, so both cases show the same message and
			// keep the form open.
			success = false;
		}
		
		// Only a successful request closes the reset screen and returns to the login screen.
		if (success) {
			Toast.makeText(activity, "Reset request sent. Please check your email for further instructions.", 
    				Toast.LENGTH_LONG).show();
			activity.finish();
		}
		else {
			Toast.makeText(activity, "The email address was not found or an error has occured. Please contact support@registration.example.", 
    				Toast.LENGTH_LONG).show();
		}
		
	}
};
