/*
 * Finishes a login on the UI thread after LoginAuthRunnable has set userId and withinDeviceLimit.
 * It dismisses the progress dialog, then either reports a device-limit or bad-credentials error,
 * or saves the login, calls the unlock and subscription checks and opens MainActivity.
 */
package com.velterio.skynav.ui.usermanagement;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.MainActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.UserComponent;

class LoginResultRunnable implements Runnable
{
	final LoginActivity activity;
	
	LoginResultRunnable(LoginActivity loginActivity)
	{
		activity = loginActivity;
	}

	public void run() {
		try {
			// Dismiss is wrapped so that an exception here is only printed and the result is still
			// handled.
			activity.progressDialog.dismiss();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// The device-limit check comes first, so a valid login over the limit is never saved.
		if (!activity.withinDeviceLimit) {
	    	Toast.makeText(activity, "User account has exceeded the allocated device limit", Toast.LENGTH_LONG).show();
    	}
		else {
	    	if (activity.userId.compareTo("") != 0) {         		
	    		EditText txtEmail = (EditText)activity.findViewById(R.id.txtEmail);
	    		EditText txtPassword = (EditText)activity.findViewById(R.id.txtPassword);
	    		
	    		String email = txtEmail.getText().toString();
	    		String password = txtPassword.getText().toString();
	    		
	    		Application.getInstance().saveLoginData(activity.userId, email, password);
	    		UserComponent comp = new UserComponent();
	    		comp.isUnlocked(true);
	    		comp.getSubscriptionExpiryDate(true);
				Intent intent = new Intent(activity, MainActivity.class);
				activity.startActivity(intent);
				activity.finish();
			}
			else {
		    	Toast.makeText(activity, "Incorrect email/password combination", Toast.LENGTH_LONG).show();
			}
    	}
	}
}
