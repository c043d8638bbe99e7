package com.velterio.skynav.ui.duats;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;

/**
 * Runs on the UI thread after filing, because it changes views and the progress dialog.
 */
class ResponseUiRunnable implements Runnable {
	final String response;
	final FileFaaRunnable task;
	
	ResponseUiRunnable(FileFaaRunnable task, String response) {
		this.task = task;
		this.response = response;
	}
	@Override
	public void run() {
		// Show server's response.
		((TextView)task.fragment.getView().findViewById(R.id.txtResponse)).setText(response);
		
		task.dialog.cancel();
		
		// If the flight plan has an ID, store a successful response with it in the database.
		if( task.fragment.flightPlanId >= 0 && response.startsWith("Error") == false ) {
			// Store response in database.
			ContentValues values = new ContentValues();
			values.put("duats_response", response);		
			// Only plans with a non-negative ID and a response not starting with "Error" reach
			// here, so a failed filing leaves the stored response unchanged.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(Application.getInstance().externalDir + "/flightplans.db", null, SQLiteDatabase.OPEN_READWRITE);
			db.update("flight_plan", values, "_id = " + task.fragment.flightPlanId, null);
			db.close();
		}
	}
}
