package com.velterio.skynav.ui.gpstracks;

import android.app.ProgressDialog;
import android.location.Location;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.data.GpsTrackData;
import com.velterio.skynav.entities.Coordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a runnable that can be invoked on a background thread
 * to load a track into the current application context.
 */
class LoadTrackRunnable implements Runnable
{
    /** The activity that owns this object. */
    final ListGpsTracksActivity activity;

    /** The ID of the track to load. */
    final int trackId;

    /** The dialog that is dismissed when the track has been loaded. */
    final ProgressDialog dialog;

    /**
     * CTOR.
     * @param activity The activity that owns this object.
     * @param id The ID of the track to load.
     * @param dialog The dialog that is dismissed when the track has been loaded.
     */
    LoadTrackRunnable(ListGpsTracksActivity activity, int id, ProgressDialog dialog)
    {
        this.activity = activity;
        this.trackId = id;
        this.dialog = dialog;
    }

    /**
     * Runs on a background thread. Any failure is only logged, so the map is not opened.
     */
    @Override
    public void run()
    {
        try
        {
            // Load the track
            List points = (new GpsTrackData()).getTrackPoints(trackId);

            // Reset the active breadcrumbs and map to display the list of points
            ArrayList<Coordinate> list = new ArrayList<Coordinate>(points.size());
            // Every element must be a Location. Coordinates keep the track order with x as
            // longitude and y as latitude.
            for (Object pointObj : points)
            {
                Coordinate coordinate = new Coordinate();
                Location point = (Location)pointObj;
                coordinate.x = point.getLongitude();
                coordinate.y = point.getLatitude();
                list.add(coordinate);
            }

            // clear() before initialize() replaces any shown breadcrumbs with this track instead
            // of adding to them.
            Application.getInstance().getBreadcrumbs().clear();
            Application.getInstance().getBreadcrumbs().initialize(list, true);

            // Try to dismiss the progress dialog
            try
            {
                // A failed dismiss is caught on its own so the map still opens.
                dialog.dismiss();
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }

            // Display the map after the track has loaded
            activity.runOnUiThread(new ShowTrackOnMapRunnable(this, points));
        }
        catch (Exception e)
        {
            Log.e("SkyNav", e.toString());
        }
    }
}
