/*
 * Handles a dialog button by appending the NDB of the owning NdbRouteClickListener's fragment to
 * the active route, then closes the hosting activity unless it is the map.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.DialogInterface;

import com.velterio.skynav.Application;
import com.velterio.skynav.ui.map.MapActivity;

class AddNdbClickListener implements DialogInterface.OnClickListener {

    final NdbRouteClickListener parent;

    AddNdbClickListener(NdbRouteClickListener parent)
    {
        this.parent = parent;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        Application.getInstance().getActiveRoute().addWaypoint(parent.fragment.ndb);
        if (!(parent.fragment.getActivity() instanceof MapActivity))
            parent.fragment.getActivity().finish();
    }
}
