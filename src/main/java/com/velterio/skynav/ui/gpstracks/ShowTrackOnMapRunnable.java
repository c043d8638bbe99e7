package com.velterio.skynav.ui.gpstracks;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.velterio.skynav.ui.map.MapActivity;

import java.util.List;

/**
 * Represents the runnable that is invoked once all of the track data has been imported
 * into the current context.
 */
class ShowTrackOnMapRunnable implements Runnable
{
    /** The runnable that owns this object. */
    final LoadTrackRunnable owner;

    /** The list of points that are in the track. */
    final List points;

    /**
     * CTOR.
     * @param owner The runnable that owns this object.
     * @param points The list of points that are in the track.
     */
    ShowTrackOnMapRunnable(LoadTrackRunnable owner, List points)
    {
        this.owner = owner;
        this.points = points;
    }

    /**
     * Runs on the UI thread. commit() stores the breadcrumb flag synchronously, so it is saved
     * before MapActivity starts.
     */
    @Override
    public void run()
    {
        // Set the breadcrumbs to enabled in the settings
        PreferenceManager.getDefaultSharedPreferences(owner.activity).edit().putBoolean("layer_showBreadcrumbs", true).commit();

        // Send the user to the map and move to the first lat/lon point in the track
        Intent intent = new Intent(owner.activity, MapActivity.class);
        Bundle bundle = new Bundle();
        // Centres on the first recorded point, so points must hold at least one Location.
        bundle.putDouble("latitude", ((Location)points.get(0)).getLatitude());
        bundle.putDouble("longitude", ((Location)points.get(0)).getLongitude());
        intent.putExtras(bundle);
        // MapActivity is started with this action and the "latitude" and "longitude" extras set
        // above.
        intent.setAction("com.velterio.skynav.ACTION_MOVE_TO");
        owner.activity.startActivity(intent);
    }
}
