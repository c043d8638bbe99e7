/*
 * Opens the quick plan help screen when the view is clicked; the quick plan activity stays open
 * beneath it.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.Intent;
import android.view.View;

class OpenHelpClickListener implements View.OnClickListener {
	final QuickPlanActivity activity;

	OpenHelpClickListener(QuickPlanActivity activity) {

		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		final Intent openHelp = new Intent(this.activity, QuickPlanHelpActivity.class);
		this.activity.startActivity(openHelp);
	}
}
