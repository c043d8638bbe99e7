/*
 * Runs on a background thread for the update-selection screen. It fetches the auto-update
 * products, keeps those that have an update available, preselects all of them and posts
 * UpdatesListPopulator to the UI thread.
 */
package com.velterio.skynav.ui.downloads;

import android.app.ProgressDialog;
import android.util.Log;

import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.webservices.Downloadable;

import java.util.ArrayList;

class UpdatesLoader implements Runnable {
	final SelectUpdatesActivity activity;
	final ProgressDialog dialog;
	
	UpdatesLoader(SelectUpdatesActivity activity,ProgressDialog dialog){
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void run() {
		DownloadComponent component = new DownloadComponent();
		DownloadableData data = DownloadableData.getInstance();
		// If the fetch throws, this empty list remains and the screen shows no rows.
		activity.updates = new ArrayList<Downloadable>();

		try {
			activity.updates = component.getAutoUpdateProducts();
		} catch (Exception e) {
			Log.e("SkyNav", e.toString());
			e.printStackTrace();
		}

		// keep only products with an available update; dataset 62 is never offered here
		for (int i = activity.updates.size() - 1; i >= 0; i--) {
			if (!data.isUpdateAvailable(activity.updates.get(i))
					|| (activity.updates.get(i).DownloadableID == 62))
				activity.updates.remove(i);
		}

		// Every remaining product starts selected, so the download button takes all of them unless
		// rows are unchecked.
		activity.selectedStates = new boolean[activity.updates.size()];
		for (int i = 0; i < activity.selectedStates.length; i++) {
			activity.selectedStates[i] = true;
		}
		
		activity.runOnUiThread(new UpdatesListPopulator(this));
	}
}
