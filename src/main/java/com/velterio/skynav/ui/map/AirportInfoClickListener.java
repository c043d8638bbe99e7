/*
 * Responds to a tap by showing details of the active route's last waypoint, but only when that
 * waypoint is an airport. On a large screen the details replace the map activity's right-hand
 * frame, and full-screen mode is left first. On other screens a separate activity opens, with the
 * airport and a flag to show procedures passed as extras. A short toast appears when there is no
 * route, the route is empty, or its last waypoint is not an airport.
 */
package com.velterio.skynav.ui.map;

import android.app.ActivityOptions;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.ui.waypoints.AirportInfoActivity;
import com.velterio.skynav.ui.waypoints.AirportInfoFragment;

class AirportInfoClickListener implements View.OnClickListener
{
    final MapActivity activity;

    AirportInfoClickListener(MapActivity _activity)
    {

        activity = _activity;
    }

    public void onClick(View view)
    {
        Route active = Application.getInstance().getActiveRoute();

        // The count check short-circuits, so getLastWaypoint is only reached for a route with at
        // least one waypoint.
        if (active != null && active.getWaypointCount() > 0 && active.getLastWaypoint() instanceof Airport)
        {
            if (Utility.isLargeScreen(true))
            {
                if (activity.isFullScreen())
                {
                    activity.toggleFullScreen();
                }

                Fragment frag = activity.getFragmentManager().findFragmentByTag("right");

                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.replace(R.id.rightFrame, AirportInfoFragment.newInstance((Airport) active.getLastWaypoint(), true), "right");

                // Only the first switch to airport info goes on the back stack. Tapping again
                // while an AirportInfoFragment is showing just swaps it, so a single Back press
                // still returns to the earlier panel.
                if (!(frag instanceof AirportInfoFragment))
                {
                    ft.addToBackStack(null);
                }

                ft.commit();
            }
            else
            {
                Intent i = new Intent(activity, AirportInfoActivity.class);
                i.putExtra("airport", active.getLastWaypoint());
                i.putExtra("showProcedures", true);
                // API 16 is the lowest level with makeScaleUpAnimation and the options overload of
                // startActivity. The animation grows from a 50 by 50 pixel area at the tapped
                // view's top-left corner.
                if (Build.VERSION.SDK_INT >= 16)
                {
                    Bundle options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, 50, 50).toBundle();
                    activity.startActivity(i, options);
                }
                else
                {
                    activity.startActivity(i);
                }
            }
        }
        else
        {
            Toast.makeText(activity, "There is no destination airport in the current route", Toast.LENGTH_SHORT).show();
        }
    }
};
