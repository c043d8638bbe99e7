/*
 * Runs the login check off the UI thread. It reads the email and password fields and asks
 * UserComponent to authenticate; for a non-empty user ID it also asks UserComponent to verify the
 * device limit. It then posts loginResultTask to the UI thread.
 */
package com.velterio.skynav.ui.usermanagement;

import android.util.Log;
import android.widget.EditText;

import com.velterio.skynav.R;
import com.velterio.skynav.UserComponent;

class LoginAuthRunnable implements Runnable
{
	final LoginActivity activity;
	
	LoginAuthRunnable(LoginActivity loginActivity)
	{
		activity = loginActivity;
	}

	public void run() {
		EditText txtEmail = (EditText)activity.findViewById(R.id.txtEmail);
    	EditText txtPassword = (EditText)activity.findViewById(R.id.txtPassword);
    		    	
    	String email = txtEmail.getText().toString();
    	String password = txtPassword.getText().toString();
    	UserComponent comp = new UserComponent();
    	
    	try {
    		activity.userId = comp.authenticate(email, password);
    		
    		if (activity.userId.compareTo("") != 0) {
	    		activity.withinDeviceLimit = comp.verifyDeviceLimit(activity.userId);
    		}
    	}
    	catch (Exception e) {
    		Log.e("SkyNav", e.toString());
    		e.printStackTrace();
    		// Any exception, including one from verifyDeviceLimit, leaves userId empty, so the
    		// result step reports a failed login.
    		activity.userId = "";
    	}
    	    	
    	activity.runOnUiThread(activity.loginResultTask);
	}
}
