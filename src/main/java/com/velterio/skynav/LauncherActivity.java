package com.velterio.skynav;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class LauncherActivity extends Activity {

	// The final integer representing the permissions request code
	private final int requestCode = 9473;
	
	// A list of permissions that are missing
	private List<String> missingPermissions = new ArrayList<>();
	
	// A list of permissions that are required by the app for it to run
	private final String[] requiredPermissions = new String[] {
		"android.permission.READ_EXTERNAL_STORAGE",
		"android.permission.WRITE_EXTERNAL_STORAGE",
		"android.permission.ACCESS_FINE_LOCATION"
	};

	// Requests permissions that are missing
	private void requestMissingPermissions() {
		// Clear out the list of missing permissions so we can add them again
		this.missingPermissions.clear();
		
		// Add any missing required permissions to the list of missing permissions
		for (String permission : this.requiredPermissions) {
			// The list is rebuilt on each call, so only permissions still missing are requested.
			if (!this.hasPermission(permission)) {
				this.missingPermissions.add(permission);
			}
		}
		
		// If there are permissions that are missing, request them
		if (missingPermissions.size() > 0) {
			// The answer arrives in onRequestPermissionsResult under requestCode; this activity
			// stays open until then.
			ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), requestCode);
		} else {
			// Initialize the application
			Application.getInstance().initApplication();
			
			// Create and start the main activity
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			
			// We're done with this activity
			this.finish();
		}
	}
	
	/**
	 * Checks to see if we have a given permission
	 * @param permission The permission to check
	 * @return True if the permission has been granted, false otherwise
	 */
	private boolean hasPermission(String permission) {
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);

		// Permit everything, including network access, on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// Applies to this thread, so later main-thread disk or network work is not flagged.
		StrictMode.setThreadPolicy(policy);

		// Request any missing permissions
		requestMissingPermissions();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Must match requestCode. A cancelled request yields an empty grantResults, which the
		// length check below treats as denied.
		case 9473:
			boolean permissionsGranted = true;
			for (int i = 0; i < grantResults.length; i++) {
				permissionsGranted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
			}
			
			// Every requested permission must be granted. One denial skips initialization and
			// MainActivity.
			if (grantResults.length > 0 && permissionsGranted) {
				// Initialize the application
				Application.getInstance().initApplication();
				
				// Create and start the main activity
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			}

			// Done with this activity
			this.finish();
			// Finishes whether or not permissions were granted.
			break;
		}
	}
}
