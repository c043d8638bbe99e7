package com.velterio.skynav;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import com.velterio.skynav.alerts.AlertManager;
import com.velterio.skynav.ui.downloads.DownloadService;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * The main activity of the Naviator application.
 */
public class MainActivity extends NaviatorBaseActivity {
	
	/**
	 * Checks whether an update is running, otherwise sets up the layout and starts loading.
	 */
	private void initialize() {
		// If an update is already running upon start up, prompt the user to cancel
		if (DownloadService.getService() != null && DownloadService.isServiceRunning()) {
			// While an update runs, the layout is not set and loading does not start here; the
			// dialog's listener decides what follows.
			Utility.showCancelUpdateDialog(this, new UpdateCancelResultListener(this));
		} else {
			// requestWindowFeature must come before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_main);
			checkStorageAndLoad();
		}

		// Runs in both branches, so the alert manager instance exists regardless of update state.
		AlertManager.getInstance();
	}
	
	/**
	 * Attempts to import the specified file.
	 * @param inputStream The input stream to use for importing the file
	 * @param filename The file name for display purposes
	 */
	final void importFile(InputStream inputStream, String filename) {

		// The dialog cannot be cancelled and is handed to the task. It is dismissed here only if
		// starting the task throws.
		ProgressDialog progress = ProgressDialog.show(this, "Please Wait", "Importing file: " + filename, true, false);
		try {
			
			RouteImportTask importer = new RouteImportTask(this, progress);
			importer.execute(inputStream);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			progress.dismiss();
		}
	}
	
	/**
	 * Checks to ensure the external storage is available, then starts the initial loading.
	 */
	final void checkStorageAndLoad() {
		if (!Utility.isStorageWritable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("File System Not Available");
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new ExitDialogClickListener(this));
			builder.setMessage(R.string.storage_not_available);
			builder.create().show();
		} else {
			ProgressDialog progress = ProgressDialog.show(this, "Loading", "Please wait while Naviator loads...", true);
			
			SharedPreferences authorizationPreferences = Application.getInstance().getSharedPreferences("Authorization", MODE_PRIVATE);
			String gracePeriod = authorizationPreferences.getString("grace_period", null);

			// Written only on first load. The grace period ends five days later and is stored as
			// epoch milliseconds in a string.
			if (gracePeriod == null) {
				Calendar gracePeriodEnd = Calendar.getInstance();
				gracePeriodEnd.setTime(new Date());
				gracePeriodEnd.add(Calendar.DAY_OF_MONTH, 5);

				// commit writes synchronously, so the value is on disk before loading continues.
				authorizationPreferences.edit().putString("grace_period", "" + gracePeriodEnd.getTimeInMillis()).commit();
			}
			
			// The login check runs off the main thread and receives the progress dialog to close.
			new Thread(new LoginStatusRunnable(this, progress)).start();
		}
	}
	
	final void importFileAsync(InputStream inputStream, String filename) {
		ProgressDialog progress = ProgressDialog.show(this, "Please Wait", "Importing file: " + filename, true, false);
		try {
			new AirspaceImportTask2(this, progress).execute(inputStream);
		} catch (Exception ex) {
			ex.printStackTrace();
			progress.dismiss();
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode)
		{
		// Request 1234: if drawing overlays is still not allowed on return, the activity closes.
		case 1234:
			if (!Utility.canDrawOverlayViews(this)) {
				finish();
			}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initialize();
	}
}
