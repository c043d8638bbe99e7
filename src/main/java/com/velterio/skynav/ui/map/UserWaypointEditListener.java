/*
 * Opens the user-waypoint editor from the waypoint quick-info fragment, then closes the fragment.
 * A waypoint with a non-negative ID is opened for editing by ID. Otherwise the editor is opened to
 * create a new waypoint at the waypoint's coordinates.
 */
package com.velterio.skynav.ui.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velterio.skynav.ui.waypoints.EditUserWaypointActivity;

class UserWaypointEditListener implements View.OnClickListener {
    final UserWaypointQuickInfoFragment waypointFragment;

    UserWaypointEditListener(UserWaypointQuickInfoFragment userWaypointQuickInfoFragment) {
        waypointFragment = userWaypointQuickInfoFragment;
    }

    @Override
    public void onClick(View view) {
        // With no waypoint, the click does nothing and the fragment stays open.
        if(waypointFragment.mWaypoint == null) {
            return;
        }

        Intent intent = new Intent(waypointFragment.getActivity(), EditUserWaypointActivity.class);
        Bundle bundle = new Bundle();
        // A negative ID marks a waypoint not yet saved, so no ID can be passed.
        if(waypointFragment.mWaypoint.getId() >= 0) {
            // Edit an existing waypoint
            bundle.putInt("mode", 0);
            bundle.putInt("id", waypointFragment.mWaypoint.getId());
        }
        else {
            // Add a new waypoint at these coordinates
            bundle.putInt("mode", 1);
            // As elsewhere in this package, latitude comes from y and longitude from x.
            bundle.putDouble("lat", waypointFragment.mWaypoint.getCoordinates().y);
            bundle.putDouble("lon", waypointFragment.mWaypoint.getCoordinates().x);
        }
        intent.putExtras(bundle);
        waypointFragment.startActivity(intent);
        // The fragment is dismissed only after the editor has been started.
        waypointFragment.dismiss();
    }
}
