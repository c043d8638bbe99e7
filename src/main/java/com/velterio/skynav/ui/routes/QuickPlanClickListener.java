/*
 * Opens the quick plan dialog over the route fragment and registers a RouteChangedListener so the
 * waypoint list is rebuilt when the dialog reports a route change.
 */
package com.velterio.skynav.ui.routes;

import android.view.View;

import com.velterio.skynav.ui.waypoints.QuickPlanDialogFragment;

class QuickPlanClickListener implements View.OnClickListener {
    final ActiveRouteFragmentV2 fragment;

    QuickPlanClickListener(ActiveRouteFragmentV2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        QuickPlanDialogFragment dialog = new QuickPlanDialogFragment();
        dialog.setOnRouteChangedListener(new RouteChangedListener(QuickPlanClickListener.this));
        dialog.show(fragment.getFragmentManager(), null);
    }
}
