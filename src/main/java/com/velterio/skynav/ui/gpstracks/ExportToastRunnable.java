package com.velterio.skynav.ui.gpstracks;

import android.os.Environment;
import android.widget.Toast;

/**
 * Represents the Runnable that is used to display the toast after the export
 * has completed.
 */
class ExportToastRunnable implements Runnable
{
    /** The owner object of this runnable. */
    final GpxExportRunnable owner;

    /**
     * CTOR.
     * @param runnable The owner object of this runnable.
     */
    ExportToastRunnable(GpxExportRunnable runnable)
    {
        this.owner = runnable;
    }

    /**
     * Posted with runOnUiThread because a toast must be shown from the UI thread. The path text is
     * built here, not returned by the exporter.
     */
    @Override
    public void run()
    {
        // Show a message toast to display the path of the exported file
        Toast.makeText(owner.activity, "Flight exported to " + Environment.getExternalStorageDirectory() + "/Naviator/Tracks", Toast.LENGTH_LONG).show();
    }
}
