/*
 * Opens the chart in ViewDTPPActivity, copying every extra from the fragment's intent and turning
 * off the fullscreen button there.
 */
package com.velterio.skynav.ui.dtpp;

import android.content.Intent;
import android.view.View;

class OpenChartClickListener implements View.OnClickListener
{
	final DTPPFragment fragment;
	
	OpenChartClickListener(DTPPFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(fragment.getActivity(), ViewDTPPActivity.class);
		i.putExtras(fragment.intent.getExtras());
		i.putExtra("showFullscreenButton", false);
		fragment.startActivity(i);
	}
}
