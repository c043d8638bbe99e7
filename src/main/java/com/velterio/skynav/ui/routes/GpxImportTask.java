/*
 * Imports routes from a GPX stream off the UI thread. doInBackground parses the first stream
 * argument with RouteImporter and inserts each route into the database. onPostExecute then runs on
 * the UI thread, makes the first imported route active when there is one, dismisses the progress
 * dialog and reports the count.
 */
package com.velterio.skynav.ui.routes;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.data.RouteData;
import com.velterio.skynav.entities.Route;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

class GpxImportTask extends AsyncTask<InputStream, Void, List<Route>> {
    final ListRoutesTabActivity activity;
    final ProgressDialog dialog;

    GpxImportTask(ListRoutesTabActivity setActivity, ProgressDialog setDialog) {
        activity = setActivity;
        dialog = setDialog;
    }

    protected List<Route> doInBackground(InputStream... args) {
        // Import the routes using the GPX parser
        RouteImporter importer = new RouteImporter();
        List<Route> routes = importer.importGpx(args[0]);

        // Insert the routes into the database
        try
        {
            RouteData db = new RouteData();
            db.openDatabase();
            for (Route route : routes) {
                db.insertRoute(route);
            }
            db.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return routes;
    }

    protected void onPostExecute(List<Route> routes) {
        if (routes.size() > 0)
            Application.getInstance().setActiveRoute(routes.get(0));

        dialog.dismiss();
        Toast.makeText(activity, String.format(Locale.US, "Imported %d routes", routes.size()), Toast.LENGTH_SHORT).show();
    }

}
