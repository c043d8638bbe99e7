package com.velterio.skynav.ui.map;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.ui.dtpp.DTPPFragment;

/**
 * Handles two custom actions on the intent MapActivity was given. ACTION_MOVE_TO positions the
 * map; ACTION_SHOW_FRAGMENT opens a fragment in the right frame.
 */
class IntentActionHandler implements Runnable {

    final MapActivity activity;
    final Intent intent;

    IntentActionHandler(MapActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {

        // Look for our custom intent
        if (intent.getAction() != null && intent.getAction().compareTo("com.velterio.skynav.ACTION_MOVE_TO") == 0) {

            // Missing coordinates default to 0.
            double lat = intent.getExtras().getDouble("latitude", 0);
            double lon = intent.getExtras().getDouble("longitude", 0);

            Fragment fragment = activity.getFragmentManager().findFragmentByTag("left");
            // Puts a new MapFragment in the left frame if something else is there. commit() is
            // applied later, so the position is set on the fragment object before it is attached.
            if (!(fragment instanceof MapFragment)) {
                fragment = MapFragment.newInstance();
                FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                transaction.replace(R.id.leftFrame, fragment, "left");
                transaction.commit();
            }

            MapFragment mapFragment = (MapFragment) fragment;
            mapFragment.setMapPosition(lat, lon);
            mapFragment.setGpsLocation(Application.getInstance().getLastLocation());

            // Clearing the action means a later pass over the same intent does nothing.
            intent.setAction("");

        } else if (activity.rightFrame != null &&
                intent.getAction() != null && intent.getAction().compareTo("com.velterio.skynav.ACTION_SHOW_FRAGMENT") == 0) {

            String className = intent.getExtras().getString("className");

            Fragment fragment = FragmentFactory.getFragmentByClass(className, intent);

            if (fragment != null) {

                // DTPP fragments stack on the current back stack. Any other fragment clears it
                // first.
                if (!(fragment instanceof DTPPFragment))
                    activity.clearBackStack();

                FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.replace(R.id.rightFrame, fragment, "right");
                transaction.addToBackStack(null);
                transaction.commit();

                // Full screen is left after the fragment is shown.
                if (activity.isFullScreen())
                    activity.toggleFullScreen();
            }

            intent.setAction("");
        }

        // Runs for every intent. It gives the left fragment focus so it receives key events.
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("left");
        if (fragment != null) {
            fragment.getView().setFocusableInTouchMode(true);
            fragment.getView().requestFocus();
        }
    }
}
