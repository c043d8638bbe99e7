package com.velterio.skynav;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Tells the user that the chosen drive can't hold the data to be moved; runs on the UI thread.
 */
class ShowInsufficientSpaceTask implements Runnable {

	final StorageCleanupTask task;
	final long neededBytes;
	final long availableBytes;

	ShowInsufficientSpaceTask(StorageCleanupTask task, long neededBytes, long availableBytes) {
		this.task = task;
		this.neededBytes = neededBytes;
		this.availableBytes = availableBytes;
	}

	/**
	 * The data stays where it is, so the location chosen before is put back.
	 */
	@Override
	public void run() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(task.selectActivity).edit();
		restore(editor, "customStorageLocation", task.selectActivity.customStorageLocation);
		restore(editor, "selectedChartLocation", task.selectActivity.selectedChartLocation);
		editor.commit();

		new AlertDialog.Builder(task.selectActivity)
				.setTitle("Not Enough Space")
				.setMessage(String.format(Locale.US, "Moving the data needs %.1f MB, but only %.1f MB are free on %s.",
						neededBytes / 1048576.0, availableBytes / 1048576.0, task.storageRoot))
				.setPositiveButton("OK", new NoOpDialogClickListener())
				.show();
	}

	private static void restore(SharedPreferences.Editor editor, String key, String value) {
		if (value == null || value.equals("")) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
	}
}
