package com.velterio.skynav.ui.gpstracks;

import android.content.DialogInterface;

import com.velterio.skynav.entities.GpsTrack;

/**
 * Represents the callback that is invoked when the user picks the viewing
 * permissions for their flight before uploading to Naviator Hangar.
 */
class PermissionClickListener implements DialogInterface.OnClickListener
{
    /** The activity that created this object. */
    final ListGpsTracksActivity activity;

    /** The track that is being shared. */
    final GpsTrack track;

    /**
     * CTOR.
     * @param activity The activity that created this object.
     * @param track The track that is being shared.
     */
    PermissionClickListener(ListGpsTracksActivity activity, GpsTrack track)
    {
        this.activity = activity;
        this.track = track;
    }

    /**
     * i is the tapped index: 0 private, 1 hidden, 2 public. The title is e.g. "ABC to XYZ".
     * UploadTask is an inner class, hence activity.new.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        // The flight can now be uploaded to Naviator's servers
        activity.new UploadTask(track, track.startIdent + " to " + track.endIdent, i, new UploadChoiceListener(this)).execute();
    }
}
