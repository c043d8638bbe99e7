/*
 * Imports GPX routes from a stream in the background, saves them to the route database and reports
 * back on the UI thread. doInBackground parses the first stream and inserts each route.
 * onPostExecute dismisses the dialog, makes the first route active when there is one, shows a
 * toast, opens the map and finishes the calling activity.
 */
package com.velterio.skynav;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velterio.skynav.data.RouteData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.ui.map.MapActivity;
import com.velterio.skynav.ui.routes.RouteImporter;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

class RouteImportTask extends AsyncTask<InputStream, Void, List<Route>> {

    final MainActivity activity;
    final ProgressDialog dialog;

    RouteImportTask(MainActivity activity, ProgressDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    protected List<Route> doInBackground(InputStream... params) {
        final RouteImporter importer = new RouteImporter();
        final List<Route> routes = importer.importGpx(params[0]);

        // Save the route in the database.
        try {
            final RouteData data = new RouteData();
            data.openDatabase();
            // An insert failure stops the loop, skips close and is printed. The parsed list is
            // still returned, so the toast count reflects parsed routes, not saved ones.
            for (Route route : routes) {
                data.insertRoute(route);
            }
            data.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return routes;
    }

    @Override
    protected void onPostExecute(List<Route> result) {
        dialog.dismiss();

        Toast toast;
        // Success needs a first route that is non-null: with two routes, the first becomes active
        // and the toast reads "Imported 2 route(s)".
        if (result.size() > 0 && result.get(0) != null) {
            Application.getInstance().setActiveRoute(result.get(0));
            toast = Toast.makeText(activity, String.format(Locale.US, "Imported %d route(s)", result.size()), Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(activity, String.format(Locale.US, "Unable to import the route", result.size()), Toast.LENGTH_SHORT);
        }
        toast.show();

        // The map opens whether or not a route was imported.
        activity.startActivity(new Intent(activity, MapActivity.class));
        activity.finish();
    }
}
