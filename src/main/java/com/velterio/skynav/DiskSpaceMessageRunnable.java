/*
 * Sets the cleanup task's progress dialog text to the disk-space step. It is wrapped as a Runnable
 * so it can be posted to another thread's queue.
 */
package com.velterio.skynav;

class DiskSpaceMessageRunnable implements Runnable {

	final StorageCleanupTask task;
	
	DiskSpaceMessageRunnable(StorageCleanupTask task) {
		super();
		this.task = task;
	}

	@Override
	public void run() {
		task.progressDialog.setMessage("Please wait for this process to complete. Do not turn off your device or exit the app. This process may take a long time to run.\n\nCurrent task: Calculating required disk space...");
	}

}
