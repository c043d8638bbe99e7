/*
 * Adds the intersection shown in an IntersectionInfoFragment to the active route when tapped. If
 * the route's last waypoint and the intersection share an airway, a dialog asks whether to route
 * via the airway, and the choice goes to ShowAirwayDialogListener, DirectRouteClickListener or
 * IntersectionCancelListener. Otherwise the intersection is appended directly. The sibling
 * listeners reach the fragment through this object's fragment field.
 */
package com.velterio.skynav.ui.waypoints;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.data.AirwayData;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.MapActivity;

class AddIntersectionClickListener implements View.OnClickListener {

    final IntersectionInfoFragment fragment;

    AddIntersectionClickListener(IntersectionInfoFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Offer airway routing if the last waypoint and this intersection share an airway
        AirwayData awdata = new AirwayData();
        Waypoint last = Application.getInstance().getActiveRoute().getLastWaypoint();
        Intersection ixn = fragment.ixn;

        try
        {
            // An empty route has no last waypoint, so the airway check is skipped and the
            // intersection is added directly.
            if (last != null && awdata.areWaypointsOnAirway(last, ixn))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle("Airway Routing");
                builder.setCancelable(true);
                builder.setPositiveButton("Yes", new ShowAirwayDialogListener(this, last, ixn));
                builder.setNegativeButton("No", new DirectRouteClickListener(this));
                builder.setOnCancelListener(new IntersectionCancelListener(this));
                builder.setMessage("Route via airway?");

                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
            {
                Application.getInstance().getActiveRoute().addWaypoint(fragment.ixn);
                if (!(fragment.getActivity() instanceof MapActivity))
                    fragment.getActivity().finish();
            }
        }
        catch (Exception ex)
        {
            // A failed airway lookup or dialog setup is only logged and is not shown to the user.
            Log.e("SkyNav", ex.getMessage());
        }
    }

}
