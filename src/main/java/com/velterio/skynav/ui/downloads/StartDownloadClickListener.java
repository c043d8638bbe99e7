/*
 * Starts the base-map download through the bulk-download activity when the start button is tapped.
 */
package com.velterio.skynav.ui.downloads;

import android.view.View;

class StartDownloadClickListener implements View.OnClickListener {
	final BulkDownloadActivity activity;

	StartDownloadClickListener(BulkDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startBaseMapDownload();
	}

}
