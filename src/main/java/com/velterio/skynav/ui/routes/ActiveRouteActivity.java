/*
 * An activity whose whole content area holds one ActiveRouteFragmentV2, under the title "Active
 * Route".
 */
package com.velterio.skynav.ui.routes;

import android.os.Bundle;

import com.velterio.skynav.NaviatorBaseFragmentActivity;

/**
 * Shows the active route (ActiveRouteFragmentV2) as a screen of its own, where the map screen has
 * no room for it beside the map.
 */
public class ActiveRouteActivity extends NaviatorBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Active Route");

		// After a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			// android.R.id.content is the activity's root content view, so no layout file is
			// needed to host the fragment.
			getFragmentManager().beginTransaction()
					.add(android.R.id.content, ActiveRouteFragmentV2.newInstance())
					.commit();
		}
	}
}
