/*
 * Closes the update-selection screen when the cancel button is tapped, without starting any
 * download.
 */
package com.velterio.skynav.ui.downloads;

import android.view.View;

class CancelButtonClickListener implements View.OnClickListener {
	final SelectUpdatesActivity activity;

	CancelButtonClickListener(SelectUpdatesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		this.activity.finish();
	}
}
