/*
 * Handles a click on the procedures preference. If the trial has expired the click is consumed and
 * nothing opens. If the active file for data set 163 exists, the states screen opens. Otherwise a
 * cancelable dialog tells the user where in the app to download the database.
 */
package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;

import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.ui.dtpp.DTPPStatesActivity;

import java.io.File;

/**
 * Function to load the 'DTPP Procedures' view
 */
class DtppMenuClickListener implements Preference.OnPreferenceClickListener {

	final FlyMenuActivity activity;
	
	DtppMenuClickListener(FlyMenuActivity _activity) {
		activity = _activity;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (activity.isTrialExpired())
			return true;
		
		File dbFile = DownloadableData.getInstance().getActiveFile(163);
		// A null file and a file that is missing on disk both take the dialog path.
		if (dbFile != null && dbFile.exists()) {
			Intent intent = new Intent(activity, DTPPStatesActivity.class);
			activity.startActivity(intent);
		} else {
			ConfirmDialogFragment dlg = new ConfirmDialogFragment()
				.setTitle("Database Not Found")
				.setMessage("Download the 'FAA Terminal Procedures' database from the 'Select Data' section of the app.")
				.setOnDialogResultListener(new DtppConfirmListener(DtppMenuClickListener.this))
				.setIsCancelable(true);
			dlg.show(activity.getFragmentManager(), null);
		}
		// Every branch returns true, so the click is always reported as handled.
		return true;
	}
}
