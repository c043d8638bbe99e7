/*
 * Holds a reference to QuickPlanHelpDialogFragment so that a button in its layout can close the
 * dialog.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;

class QuickPlanHelpDismissListener implements View.OnClickListener
{
	final QuickPlanHelpDialogFragment fragment;
	
	QuickPlanHelpDismissListener(QuickPlanHelpDialogFragment fragmanet)
	{
		this.fragment = fragmanet;
	}

	@Override
	public void onClick(View v)
	{
		// Closes the help dialog and does nothing else.
		fragment.dismiss();
	}
}
