/*
 * Handles a tap on a user-waypoint button. The Waypoint stored in the button's tag goes to the
 * owning fragment's direct-to listener, and the hosting activity is finished unless it is the map.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;
import android.widget.Button;

import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.MapActivity;

class UserWpClickListener implements View.OnClickListener {
    final NearestUserWpFragment.UserWaypointAdapter userWpHolder;

    UserWpClickListener(NearestUserWpFragment.UserWaypointAdapter userWaypointAdapter){
        userWpHolder = userWaypointAdapter;
    }

    @Override
    public void onClick(View v) {
        Waypoint waypoint = (Waypoint) ((Button) v).getTag();
        userWpHolder.fragment.mListener.onDirectTo(waypoint);
        if (!(userWpHolder.fragment.getActivity() instanceof MapActivity)) {
            userWpHolder.fragment.getActivity().finish();
        }
    }
}
