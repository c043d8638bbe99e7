/*
 * Shows the nearest-waypoints screen for a location passed in the intent, and offers a static
 * helper that replaces the active route with a direct leg. directTo clears the shared route, adds
 * a waypoint at the last known position and then the target, and makes the target the next
 * waypoint.
 */
package com.velterio.skynav.ui.map;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;

import com.velterio.skynav.Application;
import com.velterio.skynav.CustomTitleTabActivity;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.waypoints.NearestWaypointsFragment;

/*
    Hosts a NearestWaypointsFragment for the location passed in the intent.
 */
public class NearestActivity extends CustomTitleTabActivity {

    @TargetApi(21)
    private void showNearestFragment(Intent intent) {
        // Reads the "location" extra from getIntent() rather than the parameter, so onNewIntent
        // must store the new intent before calling this.
        NearestWaypointsFragment fragment = NearestWaypointsFragment.newInstance((LocationData) getIntent().getExtras().get("location"));
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, null).commit();
    }

    public static void directTo(Waypoint waypoint) {
        Route route = Application.getInstance().getActiveRoute();
        route.clear();

        // Used without a null check, so a last known location must already exist.
        LocationData ld = Application.getInstance().getLastLocation();

        Waypoint userWp = new UserWaypoint();
        // Coordinate takes longitude first, matching x as longitude and y as latitude elsewhere.
        userWp.setCoordinates(new Coordinate(ld.longitude, ld.latitude));
        userWp.setName("USERWP");

        route.addWaypoint(userWp);
        route.addWaypoint(waypoint);
        route.setNextWaypoint(waypoint);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment is built anew from the intent below; the one the system saved has lost its
        // location, so it is not restored.
        super.onCreate(null);
        showNearestFragment(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Must come before the call below, since showNearestFragment reads getIntent().
        this.setIntent(intent);
        showNearestFragment(intent);
    }

}
