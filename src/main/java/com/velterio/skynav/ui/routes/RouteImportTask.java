/*
 * AsyncTask that parses a GPX stream into routes and saves each to the route database in the
 * background, then on the UI thread makes the first imported route active, closes the progress
 * dialog, reports the count and rebuilds the fragment's waypoint list.
 */
package com.velterio.skynav.ui.routes;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.data.RouteData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Waypoint;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

class RouteImportTask extends AsyncTask<InputStream, Void, List<Route>> {
    private final ProgressDialog dialog;
    private final ActiveRouteFragmentV2 fragment;

    RouteImportTask(ActiveRouteFragmentV2 fragment, ProgressDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    protected List<Route> doInBackground(InputStream... params) {
        RouteImporter importer = new RouteImporter();
        // Only the first stream passed to execute is read.
        List<Route> routes = importer.importGpx(params[0]);

        // Persist these routes
        try {
            // Database errors are only printed, so the parsed routes are still returned and shown
            // even if saving failed.
            RouteData db = new RouteData();
            db.openDatabase();
            for (Route route : routes)
                db.insertRoute(route);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return routes;
    }

    @Override
    protected void onPostExecute(List<Route> result) {
        // With no routes the previously active route stays active and the list is rebuilt from it.
        if (result.size() > 0)
            Application.getInstance().setActiveRoute(result.get(0));

        dialog.dismiss();
        Toast.makeText(fragment.getActivity(), String.format(Locale.US, "Imported %d routes", result.size()),
                Toast.LENGTH_SHORT).show();

        ArrayAdapter<Waypoint> adapter = fragment.new RouteWaypointAdapter(fragment.getActivity(),
                R.layout.active_route_row_v2, Application.getInstance().getActiveRoute().waypoints);
        adapter.setNotifyOnChange(true);
        fragment.setListAdapter(adapter);
    }
}
