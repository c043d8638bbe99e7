package com.velterio.skynav.ui.map;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.data.UserWaypointData;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.dtpp.DTPPFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles two custom actions on the intent MapActivity was given, and search. ACTION_MOVE_TO
 * positions the map; ACTION_SHOW_FRAGMENT opens a fragment in the right frame; ACTION_SEARCH shows
 * the waypoints whose ident is the query on the map.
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

            // commit() is applied later, so the position is set on the fragment object before it is
            // attached.
            MapFragment mapFragment = showMap();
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

        } else if (intent.getAction() != null && intent.getAction().compareTo(Intent.ACTION_SEARCH) == 0) {

            // The query is looked up as quick plan looks up each ident of a route.
            String query = intent.getStringExtra(SearchManager.QUERY).trim().toUpperCase(Locale.US);
            List<Waypoint> found = new ArrayList<Waypoint>();
            try {
                NavaidData navaidData = new NavaidData();
                found.addAll(new AirportData().lookupAirports(query));
                found.addAll(navaidData.lookupNavaids(query));
                found.addAll(navaidData.lookupIntersections(query));
                found.addAll(new UserWaypointData().lookupUserWaypoints(query));
            } catch (Exception e) {
                Log.e("SkyNav", "Error searching waypoints: " + e.toString());
            }

            if (found.isEmpty()) {
                Toast.makeText(activity, "No waypoint found for " + query, Toast.LENGTH_SHORT).show();
            } else {
                // The map moves to a single match. Its quick info, or the menu of several, shows as
                // after a tap on the map.
                MapFragment mapFragment = showMap();
                if (found.size() == 1)
                    mapFragment.setMapPosition(found.get(0).getCoordinates().y, found.get(0).getCoordinates().x);
                activity.getFragmentManager().executePendingTransactions();
                mapFragment.mapView.getOverlayFactory().getTouchHandlerOverlay().showWaypoints(found);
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

    /**
     * The MapFragment in the left frame; a new one replaces anything else there.
     */
    private MapFragment showMap() {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("left");
        if (!(fragment instanceof MapFragment)) {
            fragment = MapFragment.newInstance();
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            transaction.replace(R.id.leftFrame, fragment, "left");
            transaction.commit();
        }
        return (MapFragment) fragment;
    }
}
