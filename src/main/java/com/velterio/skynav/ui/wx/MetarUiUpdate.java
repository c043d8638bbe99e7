/*
 * Runnable that a fetch task hands to the UI thread to show its results. It builds a
 * MetarListAdapter from the per-station reports and the nearest-first distances, sets it on the
 * task's activity, and then closes the task's progress dialog.
 */
package com.velterio.skynav.ui.wx;

import java.util.HashMap;
import java.util.Map;

/**
 * Posted to the UI thread by MetarFetchTask; installs the list adapter first, then dismisses the
 * progress dialog.
 */
class MetarUiUpdate implements Runnable {

	final MetarFetchTask fetchTask;
	final HashMap itemsByStation;
	final Map sortedDistances;
	
	MetarUiUpdate(MetarFetchTask fetchTask, HashMap itemsByStation, Map sortedDistances) {
		this.fetchTask = fetchTask;
		this.itemsByStation = itemsByStation;
		this.sortedDistances = sortedDistances;
	}
	
	public void run() {
		fetchTask.activity.setListAdapter(fetchTask.activity.new MetarListAdapter(itemsByStation, sortedDistances));
		
		// A failure while dismissing is only printed.
		try {
			fetchTask.progressDialog.dismiss();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
