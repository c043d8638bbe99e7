/*
 * Opens VNAV settings from the map once the active route has at least two waypoints. When
 * Utility.isLargeScreen(true) is false, it starts a separate activity. Otherwise it leaves full
 * screen if needed and shows the settings fragment in the right-hand frame.
 */
package com.velterio.skynav.ui.map;

import android.app.ActivityOptions;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.VnavPreferencesActivity;
import com.velterio.skynav.VnavPreferencesFragment;

class VnavClickListener implements View.OnClickListener {
    final MapActivity activity;
    VnavClickListener(MapActivity activity) { this.activity = activity; }
    public void onClick(View view) {

        // Zero or one waypoint counts as no active route, so a toast is shown and nothing opens.
        if (Application.getInstance().getActiveRoute().getWaypointCount() < 2) {
            Toast.makeText(activity, "VNAV requires an active route", Toast.LENGTH_SHORT).show();
            return;
        }

        boolean inPortraitMode = !Utility.isLargeScreen(true);

        if (inPortraitMode) {
            // Start VnavPreferencesActivity
            Intent vnavIntent = new Intent(activity, VnavPreferencesActivity.class);
            // The animated start with ActivityOptions needs API 16; older devices use the plain
            // start.
            if (Build.VERSION.SDK_INT >= 16) {
                ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, 50, 50);
                Bundle bundle = options.toBundle();
                activity.startActivity(vnavIntent, bundle);
            }
            else {
                activity.startActivity(vnavIntent);
            }
        }
        else {
            if (activity.isFullScreen()) activity.toggleFullScreen();
            // The fragment is replaced only when the right pane is not already showing VNAV
            // settings, so repeated taps add no extra back stack entries.
            if (!(activity.getFragmentManager().findFragmentByTag("right") instanceof VnavPreferencesFragment)) {
                FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.replace(R.id.rightFrame, VnavPreferencesFragment.newInstance(), "right");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }
}
