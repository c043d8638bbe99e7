package com.velterio.skynav.ui.map;

import android.content.Intent;

import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.ui.downloads.SelectUpdatesActivity;

/**
 * Both answers finish the map activity; only accepting deletes downloadable files and opens
 * SelectUpdatesActivity.
 */
class UpdatesConfirmListener implements ConfirmDialogFragment.OnDialogResultListener {

	final MapActivity activity;
	
	UpdatesConfirmListener(MapActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onAccept() {
		// Files are deleted before the update picker opens.
		activity.deleteDownloadableFiles();
		
		// Open the SelectUpdatesActivity and close the current activity
		Intent i = new Intent(activity, SelectUpdatesActivity.class);
		activity.startActivity(i);
		activity.finish();
	}
	
	@Override
	public void onReject() {
		// Close the view if they cancel the update
		activity.finish();
	}
}
