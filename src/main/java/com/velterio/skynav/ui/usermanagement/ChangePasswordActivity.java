/*
 * Lets a logged-in user change the account password. onCreate first checks the stored login; if
 * that fails, it schedules MainActivity to start 50 ms later and ends the process. Otherwise it
 * wires the submit button to a ChangePasswordClickListener, which calls changePassword.
 * changePassword checks three things in order: the MD5 of the typed old password matches the
 * stored key, the two new entries match, and the new one has at least 5 characters. It shows a
 * toast and stops at the first failure; only when all pass does it call
 * UserComponent.changePassword and, on success, save the new login and close the screen.
 */
package com.velterio.skynav.ui.usermanagement;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.CustomTitleActivity;
import com.velterio.skynav.MainActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.Utility;

public class ChangePasswordActivity extends CustomTitleActivity {
	protected void changePassword() {
		String message = "";
		String key = "";
		Toast toast = null;
		EditText txtOldPassword = (EditText)findViewById(R.id.txtOldPassword);
		EditText txtNewPassword = (EditText)findViewById(R.id.txtNewPassword);
		EditText txtConfirmPassword = (EditText)findViewById(R.id.txtConfirmPassword);
		
		key = Application.getInstance().password;
		
		// The stored key is compared with the MD5 of the typed old password, so
		// Application.password must hold the hash, not the plain text; compareTo gives 0 only on
		// an exact, case-sensitive match.
		if (key.compareTo(Utility.md5(txtOldPassword.getText().toString())) != 0) {
			message = "The old password is incorrect.";
			toast = Toast.makeText(ChangePasswordActivity.this, message, 
					Toast.LENGTH_SHORT);
			toast.show();
		}
		else {
			if (txtNewPassword.getText().toString().compareTo(txtConfirmPassword.getText().toString()) != 0) {
				toast = Toast.makeText(ChangePasswordActivity.this, "The new passwords do not match. Please re-type them.", 
						Toast.LENGTH_LONG);
				toast.show();
			}
			else {
				// Length is checked only after the match check, so "abcd" typed in both fields
				// passes the match but fails here, because 4 < 5.
				if (txtNewPassword.getText().length() < 5) {
					message = "The new password must be at least 5 characters long.";
					
					toast = Toast.makeText(ChangePasswordActivity.this, message, 
							Toast.LENGTH_SHORT);
					toast.show();
				}
				else {					
					String newKey = Utility.md5(txtNewPassword.getText().toString());
					
					try {
						UserComponent comp = new UserComponent();
						
						// The old hash is recomputed from the field instead of reusing key; the
						// two are equal by now because the first check passed. A false return and
						// an exception show different toasts, but neither closes the screen.
						if (comp.changePassword(Application.getInstance().uid, Utility.md5(txtOldPassword.getText().toString()), newKey)) {
							Toast.makeText(ChangePasswordActivity.this, "The password has been changed successfully.", 
									Toast.LENGTH_LONG).show();
							// saveLoginData receives the plain new password rather than newKey;
							// LoginResultRunnable also passes plain text to this call.
							Application.getInstance().saveLoginData(Application.getInstance().uid, Application.getInstance().email, txtNewPassword.getText().toString());
							finish();
						}
						else {
							Toast.makeText(ChangePasswordActivity.this, "The password could not be changed.", 
									Toast.LENGTH_LONG).show();
						}
					}
					catch (Exception e) {
						Log.e("SkyNav", "Error changing password: " + e.toString());
						message = "An error occured while changing the password.";
						toast = Toast.makeText(ChangePasswordActivity.this, message, 
								Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the stored credentials do not verify, an alarm for MainActivity is set 50 ms ahead
		// before the process is killed, so the relaunch still happens after the kill.
		if (!Application.getInstance().verifyLoginCredentials()) {
    		PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(this,MainActivity.class) , 0);
    		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    		mgr.set(AlarmManager.RTC, System.currentTimeMillis()+50, intent);
    		finish();                        
    		Process.killProcess(Process.myPid());
    	}
		setContentView(R.layout.change_password);
		View btnSubmit = findViewById(R.id.btnSubmit);
		
		btnSubmit.setOnClickListener(new ChangePasswordClickListener(this));
	}
}
