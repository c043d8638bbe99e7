/*
 * Starts a login from the login screen's button. It compares the typed email (ignoring case) and
 * the MD5 of the typed password with the values saved in the Authentication preferences. With a
 * network connection it always runs loginTask on a background thread; without one, it lets the
 * user in only when the typed values match the saved ones.
 */
package com.velterio.skynav.ui.usermanagement;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.MainActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;

import java.util.Locale;

class LoginButtonListener implements View.OnClickListener {
	final LoginActivity activity;

	LoginButtonListener(LoginActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		
    	EditText txtEmail = (EditText)activity.findViewById(R.id.txtEmail);
    	EditText txtPassword = (EditText)activity.findViewById(R.id.txtPassword);
    	
    	String email = txtEmail.getText().toString();
    	String password = txtPassword.getText().toString();
    	
    	SharedPreferences auth_prefs = Application.getInstance().
    			getSharedPreferences("Authentication", Context.MODE_PRIVATE);
		String uid = auth_prefs.getString("uid", null);
		String s_email = auth_prefs.getString("email", null);
		String s_password = auth_prefs.getString("password", null);
		
		boolean useSaved_Login_YN = s_email != null && s_password != null 
				&& email.toLowerCase(Locale.US).equals(s_email.toLowerCase(Locale.US)) 
				&& Utility.md5(password).equals(s_password);
		
		// With no network and no matching saved login there is no way to log in, so the user is
		// asked to connect; empty fields are checked only after this.
		if (!useSaved_Login_YN && !Application.getInstance().isNetworkConnected())
		{
			Toast.makeText(activity, "Please enable your WIFI or mobile internet connection", Toast.LENGTH_LONG).show();
    		return;
		}
		// An empty email or password does nothing and shows no message.
		if (email.compareTo("") != 0 && password.compareTo("") != 0) {
			// The network is checked again, so a connected device always authenticates through
			// loginTask even when the saved login matches.
			if (Application.getInstance().isNetworkConnected()) {
				// do all the authentication stuff on the server on a 
				// different thread
				
				activity.progressDialog = ProgressDialog.show(activity, "Logging In",
		    		    "Please wait, contacting server...", true,
		    		    false);
		        Thread thread = new Thread(null, activity.loginTask, "Login");
		        thread.start();
			}
			else if (useSaved_Login_YN){
				// If entered username/password is same as saved username/password
				// Treat as if the user is logged in
				activity.startActivity(new Intent(activity, MainActivity.class));
				activity.finish();
			}
		}
	}
};
