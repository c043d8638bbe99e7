package com.velterio.skynav.ui.gpstracks;

import android.app.ProgressDialog;
import android.util.Log;

import com.velterio.skynav.data.GpsTrackData;

/**
 * Represents the task that will export the GPS track to a KML document.
 */
class KmlExportRunnable implements Runnable
{
    /** The enclosing class that owns this thread. */
    final PlayClickListener owner;

    /** Indicates whether to generate a first or third person KML file. */
    final boolean firstPerson;

    /** The ID of the track to export. */
    final int trackId;

    /** The playback speed. */
    final int playbackSpeed;

    /** Indicates whether to show a line where the plane traveled. */
    final boolean showFlightPath;

    /** The dialog that will be dismissed after the document has been generated. */
    final ProgressDialog dialog;

    /**
     * CTOR.
     * @param listener The enclosing class that owns this runnable.
     * @param firstPerson Indicates whether to export a first person tour.
     * @param trackId The ID of the track to export.
     * @param playbackSpeed The playback speed to use in the KML tour.
     * @param showFlightPath Indicates whether to show a line where the plane traveled.
     * @param dialog The dialog that is displayed during the task.
     */
    KmlExportRunnable(PlayClickListener listener, boolean firstPerson, int trackId, int playbackSpeed, boolean showFlightPath, ProgressDialog dialog)
    {
        this.owner = listener;
        this.firstPerson = firstPerson;
        this.trackId = trackId;
        this.playbackSpeed = playbackSpeed;
        this.showFlightPath = showFlightPath;
        this.dialog = dialog;
    }

    /**
     * Runs on a background thread. firstPerson picks the exporter, and both get the same speed and
     * flight-path flag.
     */
    @Override
    public void run()
    {
        try
        {
            String kmlName = firstPerson ? (new GpsTrackData()).exportToKmlFirstPerson(trackId, this.playbackSpeed, this.showFlightPath)
                    : (new GpsTrackData()).exportToKmlThirdPerson(trackId, this.playbackSpeed, this.showFlightPath);

            // Attempt to dismiss the dialog
            try
            {
                // A failed dismiss is only printed, so Google Earth is still opened.
                dialog.dismiss();
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }

            // Open the KML document in Google Earth
            owner.activity.runOnUiThread(new OpenKmlRunnable(this, kmlName));
        }
        catch (Exception e)
        {
            Log.e("SkyNav", e.toString());
        }

        // Close the options window
        owner.activity.finish();
    }
}
