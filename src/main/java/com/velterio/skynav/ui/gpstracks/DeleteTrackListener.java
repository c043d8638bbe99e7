package com.velterio.skynav.ui.gpstracks;

import android.util.Log;
import android.widget.Toast;

import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.data.GpsTrackData;

/**
 * Represents the callback that is invoked if the user chooses to delete a track.
 */
class DeleteTrackListener implements ConfirmDialogFragment.OnDialogResultListener
{
    /** The activity that owns this object. */
    final ListGpsTracksActivity activity;

    /** The ID of the track to delete. */
    final int trackId;

    /**
     * CTOR.
     * @param activity The activity that owns this object.
     * @param trackId The ID of the track to delete.
     */
    DeleteTrackListener(ListGpsTracksActivity activity, int trackId)
    {
        this.activity = activity;
        this.trackId = trackId;
    }

    /**
     * Runs on the UI thread after the user confirms. The list is reloaded only if the delete
     * succeeds, and a failure just shows a toast.
     */
    @Override
    public void onAccept()
    {
        try
        {
            // Delete the track and reload the list of tracks
            (new GpsTrackData()).deleteTrack(trackId);

            Toast.makeText(activity, "Flight Deleted", Toast.LENGTH_LONG).show();
            activity.loadFlights();
        }
        catch (Exception e)
        {
            Toast.makeText(activity, "An error has occurred", Toast.LENGTH_LONG).show();
            Log.e("SkyNav", e.toString());
        }
    }

    /**
     * Rejecting leaves the track and the list untouched.
     */
    @Override
    public void onReject()
    {
        // Do nothing
    }
}
