/*
 * Opens the nearest-waypoints view from the map, either as its own activity or as a fragment in
 * the right-hand frame. Both are given the application's last known location.
 */
package com.velterio.skynav.ui.map;

import android.app.ActivityOptions;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.ui.waypoints.NearestWaypointsFragment;

class NearestWaypointsClickListener implements View.OnClickListener {
    final MapActivity activity;
    NearestWaypointsClickListener(MapActivity activity) { this.activity = activity; }
    public void onClick(View view) {
        // Full-screen mode, or an API level below 17, gets the separate activity; every other case
        // uses the fragment pane.
        if (activity.isFullScreen() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Show nearest waypoints
            Intent intent = new Intent(activity, NearestActivity.class);
            intent.putExtra("location", Application.getInstance().getLastLocation());
            // ActivityOptions and startActivity with a Bundle need API 16, so older devices start
            // without the scale-up animation from the clicked view.
            if (Build.VERSION.SDK_INT >= 16) {
                ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, 50, 50);
                Bundle bundle = options.toBundle();
                activity.startActivity(intent, bundle);
            }
            else {
                activity.startActivity(intent);
            }
        }
        else {
            // Show nearest waypoints
            if (!(activity.getFragmentManager().findFragmentByTag("right") instanceof NearestWaypointsFragment)) {
                FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.replace(R.id.rightFrame, NearestWaypointsFragment.newInstance(Application.getInstance().getLastLocation()), "right");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }
}
