/*
 * On a dialog button press, opens the downloads screen and finishes the quick plan activity, so
 * going back from downloads does not return to the plan.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.DialogInterface;
import android.content.Intent;

import com.velterio.skynav.ui.downloads.MyDownloadsActivity3;

class OpenDownloadsDialogListener implements DialogInterface.OnClickListener {
	final QuickPlanActivity activity;

	OpenDownloadsDialogListener(QuickPlanActivity activity) {

		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		final Intent downloads = new Intent(this.activity, MyDownloadsActivity3.class);
		this.activity.startActivity(downloads);
		this.activity.finish();
	}
}
