package com.velterio.skynav.ui.gpstracks;

import android.widget.Toast;

import com.velterio.skynav.entities.GpsTrack;

/**
 * Represents the callback that is invoked when the upload started by sharing
 * a track completes.
 */
class ShareUploadListener implements ListGpsTracksActivity.OnUploadCompleteListener
{
    /** The activity that created this object. */
    final ListGpsTracksActivity activity;

    /** The track that was shared. */
    final GpsTrack track;

    /**
     * CTOR.
     * @param activity The activity that created this object.
     * @param track The track that was shared.
     */
    ShareUploadListener(ListGpsTracksActivity activity, GpsTrack track)
    {
        this.activity = activity;
        this.track = track;
    }

    /**
     * A missing nickname opens the nickname dialog, but the share is not retried afterwards; the
     * user must choose Share again.
     */
    @Override
    public void onFailure(boolean nicknameMissing)
    {
        if (nicknameMissing)
        {
            // Ask the user for a nickname
            activity.showNicknameDialog();
        }
        else
        {
            // Alert the user to the error
            Toast.makeText(activity, "Upload failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * shareTrack re-reads the track by ID, so the share text uses the shareUrl stored by the
     * upload rather than this stale copy.
     */
    @Override
    public void onSuccess()
    {
        // Share the flight with the online URL
        activity.shareTrack(track.id);

        // Reload the flight list so that the "Upload" option is now
        // "View on Naviator Hangar"
        activity.loadFlights();
    }
}
