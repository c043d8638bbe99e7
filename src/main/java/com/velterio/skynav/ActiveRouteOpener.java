/*
 * Opens the active route screen when the quick plan dialog reports a route change. The owning
 * listener's PlanMenuActivity is used both as the Intent context and to start it.
 */
package com.velterio.skynav;

import android.content.Intent;

import com.velterio.skynav.ui.routes.ActiveRouteActivity;
import com.velterio.skynav.ui.waypoints.QuickPlanDialogFragment;

class ActiveRouteOpener implements QuickPlanDialogFragment.OnRouteChangedListener {

	final QuickPlanMenuListener owner;
	
	ActiveRouteOpener(QuickPlanMenuListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void onRouteChanged() {
		
		Intent intent = new Intent(owner.menu,
				ActiveRouteActivity.class);
		owner.menu.startActivity(intent);

	}

}
