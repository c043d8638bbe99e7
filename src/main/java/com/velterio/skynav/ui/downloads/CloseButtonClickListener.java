/*
 * Closes the bulk-download screen when its close button is tapped by finishing the activity.
 */
package com.velterio.skynav.ui.downloads;

import android.view.View;

class CloseButtonClickListener implements View.OnClickListener {
	final BulkDownloadActivity activity;

	CloseButtonClickListener(BulkDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}

}
