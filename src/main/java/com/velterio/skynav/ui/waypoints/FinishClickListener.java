/*
 * Closes the quick plan activity when the attached view is clicked, with no other step.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
	final QuickPlanActivity activity;

	FinishClickListener(QuickPlanActivity activity) {

		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		this.activity.finish();
	}
}
