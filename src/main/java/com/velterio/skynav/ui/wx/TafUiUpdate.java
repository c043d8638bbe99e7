/*
 * Runs on the UI thread after TafFetchTask finishes. It installs a TafListAdapter built from the
 * grouped TAFs and station distances, then closes the task's progress dialog.
 */
package com.velterio.skynav.ui.wx;

import java.util.HashMap;
import java.util.Map;

class TafUiUpdate implements Runnable {

	final TafFetchTask fetchTask;
	final HashMap itemsByStation;
	final Map sortedDistances;
	
	TafUiUpdate(TafFetchTask fetchTask, HashMap itemsByStation, Map sortedDistances) {
		this.fetchTask = fetchTask;
		this.itemsByStation = itemsByStation;
		this.sortedDistances = sortedDistances;
	}
	
	public void run() {
		fetchTask.activity.setListAdapter(fetchTask.activity.new TafListAdapter(itemsByStation, sortedDistances));
		
		// Any exception from dismiss is only printed, and by then the adapter is already set.
		try {
			fetchTask.progressDialog.dismiss();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
