/*
 * Runs on the UI thread once UpdatesLoader has filled the activity's updates and selection states.
 * It installs the checked-row adapter over an array copy of the updates and closes the progress
 * dialog.
 */
package com.velterio.skynav.ui.downloads;

import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.webservices.Downloadable;

class UpdatesListPopulator implements Runnable {
	final UpdatesLoader loader;
	
	UpdatesListPopulator(UpdatesLoader loader){
		this.loader = loader;
	}
	
	@Override
	public void run() {
		final DownloadableData data = DownloadableData.getInstance();
		loader.activity.setListAdapter(new UpdatableItemsAdapter(this, loader.activity, android.R.layout.simple_list_item_checked, android.R.id.text1, loader.activity.updates.toArray(new Downloadable[0]), data));
		loader.dialog.cancel();
	}
}
