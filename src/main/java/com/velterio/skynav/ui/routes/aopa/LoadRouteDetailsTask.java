/*
 * Fetches the full details for one route summary by its id in the background. On the main thread
 * it then dismisses the progress dialog and either shows an error toast or opens a
 * RouteDetailsDialogFragment holding the details.
 */
package com.velterio.skynav.ui.routes.aopa;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velterio.skynav.webservices.aopa.AOPAFlightPlanner;
import com.velterio.skynav.webservices.aopa.AOPARouteDetails;
import com.velterio.skynav.webservices.aopa.AOPARouteSummary;

class LoadRouteDetailsTask extends AsyncTask<Void, Void, AOPARouteDetails> {
    final AOPARoutesActivity activity;
    final AOPARouteSummary routeSummary;
    final ProgressDialog progressDialog;

    LoadRouteDetailsTask(AOPARoutesActivity activity, AOPARouteSummary route, ProgressDialog progressDialog) {
        this.activity = activity;
        this.routeSummary = route;
        this.progressDialog = progressDialog;
    }

    @Override
    protected AOPARouteDetails doInBackground(Void... voids) {
        return AOPAFlightPlanner.getRouteDetails(routeSummary.id);
    }

    @Override
    protected void onPostExecute(AOPARouteDetails routeDetails) {
        progressDialog.dismiss();

        // A null result from getRouteDetails is taken as the failure case.
        if (routeDetails == null) {
            Toast.makeText(activity, "An error occurred", Toast.LENGTH_SHORT).show();
        } else {
            // setRoute must come before show, because the dialog's onViewCreated reads mRoute to
            // fill its table.
            new RouteDetailsDialogFragment()
                    .setRoute(routeDetails)
                    .setResultListener(
                            new RouteDetailsListener(this)
                    )
                    .show(activity.getFragmentManager(), null);
        }
    }
}
