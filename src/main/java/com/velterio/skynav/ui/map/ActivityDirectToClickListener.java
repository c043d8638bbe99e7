/*
 * Handles the direct-to button by replacing the active route through the activity's
 * setRouteToIntersection, then closing the quick-info screen.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

import com.velterio.skynav.entities.Intersection;

class ActivityDirectToClickListener implements View.OnClickListener {
	final IntersectionQuickInfoActivity activity;
	final Intersection intersection;

	ActivityDirectToClickListener(IntersectionQuickInfoActivity activity, Intersection intersection) {
		this.activity = activity;
		this.intersection = intersection;
	}

	@Override
	public void onClick(View arg0) {
		activity.setRouteToIntersection(intersection);
		activity.finish();
	}
}
