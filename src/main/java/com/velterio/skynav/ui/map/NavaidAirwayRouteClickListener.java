/*
 * Handles adding a navaid to the active route from its quick-info fragment. The route's last
 * waypoint and the navaid are checked for sharing an airway. If they do, a confirmation dialog
 * asks whether to route by airway, and AirwayRoutingDialogListener handles the answer. Otherwise
 * the navaid is appended at once and the fragment closed.
 */
package com.velterio.skynav.ui.map;

import android.util.Log;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.data.AirwayData;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Waypoint;

class NavaidAirwayRouteClickListener implements View.OnClickListener {

    final NavaidQuickInfoFragment navaidFragment;

    NavaidAirwayRouteClickListener(NavaidQuickInfoFragment navaidQuickInfoFragment) {
        navaidFragment = navaidQuickInfoFragment;
    }

    @Override
    public void onClick(View view) {

        // A fresh AirwayData is used for each click to query airway membership.
        final AirwayData airwayData = new AirwayData();

        // This is null for an empty route, which skips the airway check and appends directly.
        final Waypoint startWaypoint = Application.getInstance().getActiveRoute().getLastWaypoint();
        final Navaid endWaypoint = navaidFragment.mNavaid;

        try {
            // The null check comes first because of short-circuit evaluation, so the airway query
            // never sees a null start.
            if (startWaypoint != null && airwayData.areWaypointsOnAirway(startWaypoint, endWaypoint)) {

                ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                fragment.setTitle("Airway Routing")
                        .setMessage("Route via airway?")
                        .setOnDialogResultListener(new AirwayRoutingDialogListener(NavaidAirwayRouteClickListener.this, startWaypoint, endWaypoint))
                        .setIsCancelable(false)
                        .show(navaidFragment.getFragmentManager(), null);
            }
            else {
                // Unlike the reject path in AirwayRoutingDialogListener, this branch does not call
                // saveRouteToDisk.
                Application.getInstance().getActiveRoute().addWaypoint(navaidFragment.mNavaid);
                navaidFragment.dismiss();
            }
        }
        catch (Exception e) {
            // A failure here is only logged, and the fragment stays open.
            Log.e("SkyNav", e.getMessage());
        }
    }
}
