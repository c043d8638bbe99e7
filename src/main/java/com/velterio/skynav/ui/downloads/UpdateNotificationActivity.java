/*
 * Shows the cancel-update dialog each time the activity resumes, and finishes the activity
 * whichever answer the user gives.
 */
package com.velterio.skynav.ui.downloads;

import android.app.Activity;

import com.velterio.skynav.Utility;

public class UpdateNotificationActivity extends Activity implements Utility.CancelUpdateResultListener {

	@Override
	protected void onResume() {
		super.onResume();
		Utility.showCancelUpdateDialog(this, this);
	}

	@Override
	public void onUpdateCanceled() {
		finish();
	}

	@Override
	public void onUpdateContinued() {
		finish();
	}

}
