package com.velterio.skynav.ui.gpstracks;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import com.velterio.skynav.data.GpsTrackData;

/**
 * Represents the task that will export the GPS track to a GPX document.
 */
class GpxExportRunnable implements Runnable
{
    /** The activity hosting the runnable. */
    final ListGpsTracksActivity activity;

    /** The ID of the track to export. */
    final int trackId;

    /** The dialog that will be dismissed when this runnable completes. */
    final ProgressDialog dialog;

    /**
     * CTOR.
     * @param activity The activity hosting the runnable.
     * @param trackId The ID of the track to export.
     * @param dialog The dialog that will be dismissed when this runnable completes.
     */
    GpxExportRunnable(ListGpsTracksActivity activity, int trackId, ProgressDialog dialog)
    {
        this.activity = activity;
        this.trackId = trackId;
        this.dialog = dialog;
    }
    /**
     * Runs on a background thread. If exportToGpx throws, the error is logged, the dialog is
     * dismissed and a failure toast is shown.
     */
    @Override
    public void run()
    {
        try
        {
            // Export the data to GPX
            (new GpsTrackData()).exportToGpx(trackId);

            // Close the progress dialog
            try
            {
                // A failed dismiss is caught on its own so the completion toast still appears.
                dialog.dismiss();
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }

            // Show a message toast and display the path of the exported file
            activity.runOnUiThread(new ExportToastRunnable(this));
        }
        catch (Exception e)
        {
            Log.e("SkyNav", e.toString());
            try
            {
                dialog.dismiss();
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(activity, "GPX export failed", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
