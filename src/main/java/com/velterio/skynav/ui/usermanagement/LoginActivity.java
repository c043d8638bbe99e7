/*
 * Hosts the login screen and holds the state that the login helpers share. LoginButtonListener
 * starts loginTask on a background thread, LoginAuthRunnable fills userId and withinDeviceLimit,
 * and LoginResultRunnable reads both on the UI thread to continue or show an error. Registration
 * returns here through onActivityResult, which fills the fields and starts the same login thread.
 * The options menu shows a device ID derived from the IMEI and a unique ID.
 */
package com.velterio.skynav.ui.usermanagement;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.velterio.skynav.Application;
import com.velterio.skynav.CustomTitleActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;

public class LoginActivity extends CustomTitleActivity {
	/**
	 * Starts as true and is assigned only when authentication returns a non-empty userId, so a
	 * failed authentication is reported as a bad email/password.
	 */
	boolean withinDeviceLimit = true;
	/**
	 * An empty string means authentication failed; LoginAuthRunnable sets it on the login thread
	 * and LoginResultRunnable reads it afterwards.
	 */
	String userId;
	
	/** Progress dialog box which displays the current progress of the 
	 * operation
	 */
	ProgressDialog progressDialog;
	
	/**
	 * Both runnables are created once per activity and reused for every login attempt.
	 */
	Runnable loginTask = new LoginAuthRunnable(this);
	Runnable loginResultTask = new LoginResultRunnable(this);
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
 
		if (item.getItemId() == R.id.mnuDeviceId)
		{
			// The shown ID is the MD5 of the IMEI concatenated with the unique ID, so it stays the
			// same as long as both inputs do.
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle("Device ID")
			.setMessage("The unique ID of this device is " + Utility.md5(Application.getInstance().getImei() + Application.getInstance().getUniqueId()))
			.setPositiveButton("OK", new DeviceIdOkListener(this))
			.show();
		}
        // true is returned for every item, not only mnuDeviceId.
        return true;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 0 is the one RegisterButtonListener uses for RegisterActivity. The returned
		// email and password go into the fields before the thread starts because LoginAuthRunnable
		// reads them from the fields.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			EditText txtEmail;
			EditText txtPassword;
			Bundle extras = data.getExtras();
			String email;
			String password;
			
			email = extras.getString("email");
	    	password = extras.getString("password");
	    	
	    	txtEmail = (EditText)findViewById(R.id.txtEmail);
	    	txtEmail.setText(email);
	    	
	    	txtPassword = (EditText)findViewById(R.id.txtPassword);
	    	txtPassword.setText(password);
	    	
	    	progressDialog = ProgressDialog.show(this, "Logging In",
	    		    "Please wait, contacting server...", true,
	    		    false);
	        
	    	
	        Thread thread = new Thread(null, loginTask, "Login");
	        thread.start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login);
		
		View btnLogin = findViewById(R.id.btnLogin);
		
		btnLogin.setOnClickListener(new LoginButtonListener(this));
		
		View btnRegister = findViewById(R.id.btnRegister);
		
		btnRegister.setOnClickListener(new RegisterButtonListener(this));
		
		View btnForgotPassword = findViewById(R.id.btnForgotPassword);		
		
		btnForgotPassword.setOnClickListener(new ResetPasswordButtonListener(this));
	}
}
