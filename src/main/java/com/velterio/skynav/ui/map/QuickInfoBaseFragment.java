package com.velterio.skynav.ui.map;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;

/**
 * Shared base for the Quick Info dialog fragments: direct-to handling and a periodically updated
 * distance/bearing display.
 */
public class QuickInfoBaseFragment extends DialogFragment {
    Waypoint mWaypoint = null;

    /**
     * Bound to the looper of the thread that builds the fragment, so construction must happen on a
     * thread with a looper, normally the main thread.
     */
    Handler handler = new Handler();
    /**
     * The same instance is posted and removed, so removeCallbacks only matches because this field
     * never changes.
     */
    private Runnable runnable = new DistBearingUpdater(QuickInfoBaseFragment.this);

    private LocationData.SpeedUnits mUnits;

    /**
     * Units are read once per instance. Any stored value other than "kts" gives miles per hour,
     * and a later change to the setting does not reach an open dialog.
     */
    public QuickInfoBaseFragment() {
        String preference = PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).getString("units", "kts");
        if (preference.equals("kts")) {
            mUnits = LocationData.SpeedUnits.KNOTS;
        } else {
            mUnits = LocationData.SpeedUnits.MILES_PER_HOUR;
        }
    }

    /**
     * Closes a dialog that the system recreated (process restore) without the data that
     * newInstance gave it; onCreateView returns the null this returns. It stops being shown as a
     * dialog first, since dismiss() drops the dialog that onActivityCreated would otherwise set up.
     */
    View closeRecreatedWithoutData() {
        setShowsDialog(false);
        dismiss();
        return null;
    }

    protected void directTo(Waypoint waypoint) {
        directToNewRoute(waypoint);
    }

    /**
     * Replaces the whole active route with one leg from the last known position to the target. The
     * user waypoint must be added first so the leg starts at present position, and the result is
     * saved.
     */
    private void directToNewRoute(Waypoint waypoint) {
        Route route = Application.getInstance().getActiveRoute();
        route.clear();

        LocationData currentLocation = Application.getInstance().getLastLocation();
        Waypoint userwp = new UserWaypoint();
        userwp.setCoordinates(new Coordinate(currentLocation.longitude, currentLocation.latitude));
        userwp.setName("USERWP");
        route.addWaypoint(userwp);

        route.addWaypoint(waypoint);
        route.setNextWaypoint(waypoint);
        route.saveRouteToDisk();
    }

    /**
     * Keeps the existing route and inserts a placeholder leg start before the target. Unlike
     * directToNewRoute, nothing here writes the route to disk.
     */
    private void directToAppendRoute(Waypoint waypoint) {
        Route route = Application.getInstance().getActiveRoute();
        route.resetDrawFlags();
        route.deletePlaceholders();
        LocationData currentLocation = Application.getInstance().getLastLocation();
        Waypoint userwp = new UserWaypoint();
        userwp.setCoordinates(new Coordinate(currentLocation.longitude, currentLocation.latitude));
        userwp.setName("USERWP");
        userwp.setIsPlaceholder(true);
        route.addWaypointBefore(waypoint, userwp);
        route.setNextWaypoint(waypoint);
        route.getPreviousWaypoint().setDrawWaypoint(false);
    }

    /**
     * Null gives an empty string. Otherwise the result reads like "DIST: 6.7nm  BRG: 045°": one
     * decimal for distance, and the bearing is truncated by the int cast, then zero-padded to
     * three digits.
     */
    protected String getDistBearingString(Waypoint wp) {
        if (wp == null) {
            return "";
        }

        LocationData ld = Application.getInstance().getLastLocation();
        float distanceMeters = ld.location.distanceTo(wp.getLocation());
        float bearingDegMag = ld.location.bearingTo(wp.getLocation());
        float trueBearing = LocationData.getMagneticTrack(ld.latitude, ld.longitude, 0.0, bearingDegMag);

        return String.format("DIST: %.1f%s  BRG: %03d\u00B0",
                LocationData.metersToOtherUnit(distanceMeters, mUnits), (mUnits == LocationData.SpeedUnits.KNOTS ? "nm" : "mi"), (int)trueBearing);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);


        // Stop the dist/bearing updater runnable
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Remove a pending updater runnable (if called multiple times)
        handler.removeCallbacks(runnable);

        // Start the dist/bearing updater runnable
        handler.post(runnable);
    }

    public static final int RESULT_MORE_DETAILS = 1;

    /**
     * Wires the Waypoint into this Fragment
     */
    public void setWaypoint(Waypoint waypoint) {
        this.mWaypoint = waypoint;
    }
}
