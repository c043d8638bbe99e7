package com.velterio.skynav;

import android.app.AlertDialog;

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

	@Override
	public void run() {
		new AlertDialog.Builder(task.selectActivity)
				.setTitle("Not Enough Space")
				.setMessage(String.format(Locale.US, "Moving the data needs %.1f MB, but only %.1f MB are free on %s.",
						neededBytes / 1048576.0, availableBytes / 1048576.0, task.storageRoot))
				.setPositiveButton("OK", new NoOpDialogClickListener())
				.show();
	}
}
