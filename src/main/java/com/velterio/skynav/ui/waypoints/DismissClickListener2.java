package com.velterio.skynav.ui.waypoints;

import android.view.View;

class DismissClickListener2 implements View.OnClickListener
{
	final QuickPlanHelpDialogFragment fragment;
	
	DismissClickListener2(QuickPlanHelpDialogFragment fragmanet)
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
