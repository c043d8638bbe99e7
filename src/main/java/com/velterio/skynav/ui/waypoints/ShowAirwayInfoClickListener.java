/*
 * Opens the airway selection dialog for the two waypoints fixed at construction, using the
 * activity of the parent listener's fragment.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.DialogInterface;

import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.AirwayUtility;

class ShowAirwayInfoClickListener implements DialogInterface.OnClickListener {

    final NdbRouteClickListener parent;
    final Waypoint from;
    final Waypoint to;

    ShowAirwayInfoClickListener(NdbRouteClickListener parent, Waypoint from, Waypoint to)
    {
        this.parent = parent;
        this.from = from;
        this.to = to;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        AirwayUtility.showSelectAirwayDialogQuickInfo(parent.fragment.getActivity(), from, to);
    }
}
