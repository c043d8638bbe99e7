/*
 * Lets the user choose which auto-update products to download. onCreate checks the login and
 * storage, then shows the list and starts UpdatesLoader in the background. The loader fills
 * updates and selectedStates and then posts UpdatesListPopulator to display them. Row taps flip
 * entries in selectedStates, and DownloadButtonClickListener reads both fields to size and start
 * the download.
 */
package com.velterio.skynav.ui.downloads;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.velterio.skynav.Application;
import com.velterio.skynav.MainActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.webservices.Downloadable;

import java.util.List;

public class SelectUpdatesActivity extends ListActivity {
	List<Downloadable> updates;
	/**
	 * Matches updates index for index and is all true after loading; it stays null until the
	 * loader finishes.
	 */
	boolean[] selectedStates;

	/**
	 * Set once onPause has released the binding, so onDestroy does not release it a second time.
	 */
	private boolean bindingReleased = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each acquire is matched by one release, in onPause when finishing, otherwise in onDestroy.
		Application.getInstance().acquireBinding();
		bindingReleased = false;
		// With invalid credentials the saved login is cleared and MainActivity is scheduled
		// through the alarm manager about 50 ms later. The process is then killed so the app
		// starts again from the main screen.
		if (!Application.getInstance().verifyLoginCredentials()) {
			Application.getInstance().forgetLoginData();
			Intent startMain = new Intent(this, MainActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, startMain, 0);

			AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 50, pendingIntent);

			finish();
			Process.killProcess(Process.myPid());
		}
		// When storage is not writable, only a non-cancelable dialog is shown, and its OK button
		// finishes the activity; no list or loader is set up.
		if (!Utility.isStorageWritable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("File System Not Available");
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new StorageErrorDismissListener(this));
			builder.setMessage(R.string.storage_not_available);
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			setContentView(R.layout.select_updates);
			this.getListView().setCacheColorHint(0);
			Button download = (Button) findViewById(R.id.btnDownload);
			Button cancel = (Button) findViewById(R.id.btnCancel);

			download.setOnClickListener(new DownloadButtonClickListener(this));
			cancel.setOnClickListener(new CancelButtonClickListener(this));

			// This dialog stays up until UpdatesListPopulator cancels it on the UI thread.
			final ProgressDialog progressDialog = ProgressDialog.show(this, "Please Wait", "Contacting server...", false);
			Thread thread = new Thread(new UpdatesLoader(this, progressDialog));
			thread.start();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (! bindingReleased) {
			Application.getInstance().releaseBinding();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The checkmark is toggled on the row view and copied into selectedStates, which the
		// adapter uses to redraw rows and the download button uses to pick products.
		CheckedTextView checkedTextView = (CheckedTextView) v;
		checkedTextView.setChecked(!checkedTextView.isChecked());
		boolean state = checkedTextView.isChecked();
		selectedStates[position] = state;
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Releasing here when the activity is finishing frees the binding as the screen closes,
		// while an ordinary pause keeps it.
		if (isFinishing()) {
			Application.getInstance().releaseBinding();
			bindingReleased = true;
		}
	}
}
