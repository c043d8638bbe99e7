/*
 * Imports user waypoints from a GPX stream on a background thread. On the UI thread it then
 * reloads the activity's waypoint list, dismisses the given progress dialog and reports the
 * outcome in a toast.
 */
package com.velterio.skynav.ui.waypoints;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velterio.skynav.data.UserWaypointData;

import java.io.InputStream;
import java.util.Locale;

class GpxImportTask extends AsyncTask<InputStream, Void, Integer> {

    final ListUserWaypointsActivity activity;
    final ProgressDialog dialog;

    GpxImportTask(ListUserWaypointsActivity activity, ProgressDialog dialog)
    {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    protected Integer doInBackground(InputStream... params) {
        int numImported;
        UserWaypointData dta = new UserWaypointData();

        try
        {
           // Only the first stream passed to execute is read.
           numImported = dta.importFromGpx(params[0]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // -1 marks failure; a count of 0 is still reported as a successful import.
            numImported = -1;
        }

        return numImported;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        // The list is reloaded even after a failure, so any waypoints already stored are shown.
        activity.loadWaypoints();
        dialog.dismiss();

        Toast toast;
        if (result >= 0)
            toast = Toast.makeText(activity, String.format(Locale.US, "%d waypoints successfully imported", result), Toast.LENGTH_SHORT);
        else
            toast = Toast.makeText(activity, "An error occurred. Some waypoints might not have been imported", Toast.LENGTH_SHORT);

        toast.show();
    }
}
