/*
 * Forwards the Waypoint tagged on a tapped navaid-list button to the nearest-VOR fragment's
 * direct-to listener; unlike the user-waypoint listener, it leaves the hosting activity open.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;
import android.widget.Button;

import com.velterio.skynav.entities.Waypoint;

class VorDirectToClickListener implements View.OnClickListener {
    final NearestVORFragment.NavaidAdapter holder;

    VorDirectToClickListener(NearestVORFragment.NavaidAdapter navaidAdapter){
        holder = navaidAdapter;
    }

    @Override
    public void onClick(View v) {
        Waypoint waypoint = (Waypoint) ((Button) v).getTag();
        holder.fragment.mListener.onDirectTo(waypoint);
    }
}
