package com.velterio.skynav.ui.gpstracks;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Represents the task that will attempt to open the KML document once it has been saved
 * to the SD card.
 */
class OpenKmlRunnable implements Runnable
{
    /** The enclosing class that owns this object. */
    final KmlExportRunnable owner;

    /** The name of the KML file. */
    final String kmlName;

    /**
     * CTOR.
     * @param runnable The enclosing class that owns this object.
     * @param kmlName The name of the KML file.
     */
    OpenKmlRunnable(KmlExportRunnable runnable, String kmlName)
    {
        this.owner = runnable;
        this.kmlName = kmlName;
    }

    @Override
    public void run()
    {
        // kmlName is resolved under external storage. For example, "a.kml" becomes <external
        // storage>/Naviator/KML/a.kml.
        File path = new File(Environment.getExternalStorageDirectory(), String.format("/Naviator/KML/%s", kmlName));
        // The explicit class name targets Google Earth's activity. If that app is missing,
        // startActivity throws ActivityNotFoundException, caught below.
        final Intent intent = new Intent()
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("com.google.earth.EXTRA.tour_feature_id", "naviator_tour")
                .setClassName("com.google.earth", "com.google.earth.EarthActivity")
                .setDataAndType(Uri.fromFile(path), "application/vnd.google-earth.kml+xml");

        // Tries to open Google Earth with the KML document. If the app is not installed,
        // prompt the user to install it
        try
        {
            // owner.owner.activity is the GoogleEarthOptions window. This runs on the UI thread
            // because the fallback builds an AlertDialog.
            owner.owner.activity.startActivity(intent);
        }
        catch (ActivityNotFoundException exc)
        {
            // Prompt the user to install Google Earth
            AlertDialog dialog = new AlertDialog.Builder(owner.owner.activity)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Google Earth Not Installed")
                    .setMessage("This feature requires Google Earth. Would you like to install it now?")
                    .setPositiveButton("OK", new EarthInstallAcceptListener(this))
                    .setNegativeButton("No", new EarthInstallDeclineListener(this))
                    .show();
        }
    }
}
