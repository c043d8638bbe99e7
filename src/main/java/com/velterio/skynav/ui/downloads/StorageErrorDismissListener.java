/*
 * Finishes the update-selection activity when the user confirms the storage-unavailable dialog,
 * since the screen was never set up.
 */
package com.velterio.skynav.ui.downloads;

import android.content.DialogInterface;

class StorageErrorDismissListener implements DialogInterface.OnClickListener {
	final SelectUpdatesActivity activity;

	StorageErrorDismissListener(SelectUpdatesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.finish();
	}
}
