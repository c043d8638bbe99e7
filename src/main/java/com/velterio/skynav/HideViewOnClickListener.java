/*
 * Click listener that hides the clicked view and removes it from layout.
 */
package com.velterio.skynav;

import android.view.View;

class HideViewOnClickListener implements View.OnClickListener
{
	CustomAirspaceActivity activity;

	HideViewOnClickListener (CustomAirspaceActivity activity) { this.activity = activity; }


	@Override
	public void onClick (View v)
	{
		v.setVisibility (View.GONE);
	}
}
