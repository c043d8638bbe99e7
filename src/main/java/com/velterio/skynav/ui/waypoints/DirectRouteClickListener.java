/*
 * Handles the "No" answer of the airway-routing dialog built by AddIntersectionClickListener. It
 * appends the intersection straight to the active route, with no airway points, and closes the
 * hosting activity unless it is the map.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.DialogInterface;

import com.velterio.skynav.Application;
import com.velterio.skynav.ui.map.MapActivity;

class DirectRouteClickListener implements DialogInterface.OnClickListener {

    final AddIntersectionClickListener parent;

    DirectRouteClickListener(AddIntersectionClickListener parent)
    {
        this.parent = parent;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        Application.getInstance().getActiveRoute().addWaypoint(parent.fragment.ixn);
        if (!(parent.fragment.getActivity() instanceof MapActivity))
            parent.fragment.getActivity().finish();
    }
}
