/*
 * Shows intersection details through a fragment declared in its layout, handing that fragment the
 * launching intent right after the layout is inflated, before its onActivityCreated reads it.
 */
package com.velterio.skynav.ui.waypoints;

import android.os.Bundle;

import com.velterio.skynav.CustomTitleFragmentActivity;
import com.velterio.skynav.R;

public class IntersectionInfoActivity extends
CustomTitleFragmentActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intersection_info_activity);
		((IntersectionInfoFragment)getFragmentManager().findFragmentById(R.id.ixnInfoFragment)).intent = this.getIntent();
	}
	
}
