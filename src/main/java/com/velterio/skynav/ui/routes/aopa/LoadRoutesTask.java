/*
 * Loads the saved route summaries in the background, sorts them by name and passes them to
 * showRoutes before dismissing the progress dialog.
 */
package com.velterio.skynav.ui.routes.aopa;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.velterio.skynav.webservices.aopa.AOPAFlightPlanner;
import com.velterio.skynav.webservices.aopa.AOPARouteSummary;

import java.util.Collections;
import java.util.List;

class LoadRoutesTask extends AsyncTask<Void, Void, List<AOPARouteSummary>> {
    final AOPARoutesActivity activity;
    final ProgressDialog progressDialog;

    LoadRoutesTask(AOPARoutesActivity activity, ProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    protected List<AOPARouteSummary> doInBackground(Void... voids) {
        List<AOPARouteSummary> routes = AOPAFlightPlanner.getRoutes();

        // Sorts the returned list in place, so it must be modifiable; names "Zulu" and "Alpha"
        // come back as "Alpha", "Zulu".
        Collections.sort(routes, new RouteSummaryComparator(this));
        return routes;
    }

    @Override
    protected void onPostExecute(List<AOPARouteSummary> routes) {
        activity.showRoutes(routes);
        progressDialog.dismiss();
    }
}
