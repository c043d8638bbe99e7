/*
 * Hosts the VOR info fragment declared in its layout and hands it the launching Intent. The
 * fragment exists only after setContentView inflates the layout.
 */
package com.velterio.skynav.ui.waypoints;

import android.os.Bundle;

import com.velterio.skynav.CustomTitleFragmentActivity;
import com.velterio.skynav.R;

public class VORInfoActivity extends CustomTitleFragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vor_info_activity);
		VORInfoFragment frag = (VORInfoFragment)getFragmentManager().findFragmentById(R.id.vorInfoFragment);
		frag.intent = getIntent();
	}
}
