/*
 * Converts the details held in the fragment's mRoute into a Route with RouteImporter off the main
 * thread. Back on the main thread it reports the outcome, closes the dialogs, optionally makes the
 * route active and stores it through RouteData. A null result marks a failed import, because a
 * caught ImportException leaves route null.
 */
package com.velterio.skynav.ui.routes.aopa;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.data.RouteData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.ui.routes.RouteImporter;

class ImportRouteTask extends AsyncTask<Void, Void, Route> {
    final RouteDetailsDialogFragment fragment;
    final ProgressDialog progressDialog;
    ImportRouteTask(RouteDetailsDialogFragment fragment, ProgressDialog progressDialog) {
        this.fragment = fragment;
        this.progressDialog = progressDialog;
    }
    @Override
    protected Route doInBackground(Void... voids) {
        Route route = null;

        try {
            RouteImporter importer = new RouteImporter();

            // Reads fragment.mRoute, which setRoute must have filled before the details dialog was
            // shown.
            route = importer.importAopa(fragment.mRoute);
        } catch (RouteImporter.ImportException ex) {
            ex.printStackTrace();
        }

        return route;
    }

    @Override
    protected void onPostExecute(Route route) {
        // On failure the details dialog stays open, so the user can try the import again or
        // cancel.
        if (route == null) {
            progressDialog.dismiss();
            Toast.makeText(fragment.getActivity(), "Error importing the route", Toast.LENGTH_SHORT).show();
        } else {
            progressDialog.dismiss();

            fragment.dismiss();
            Toast.makeText(fragment.getActivity(), "Imported " + fragment.mRoute.name, Toast.LENGTH_SHORT).show();
            // The listener receives the AOPARouteDetails source, not the converted Route.
            fragment.mListener.onImport(fragment.mRoute);

            // The chkActiveRoute checkbox in the details layout decides whether the imported route
            // also becomes the application's active route.
            if (route != null && ((CheckBox) fragment.getView().findViewById(R.id.chkActiveRoute)).isChecked()) {
                Application.getInstance().setActiveRoute(route);
            }

            // A failure while storing is only printed; the success toast has already been shown by
            // this point.
            try {
                RouteData routeData = new RouteData();
                routeData.openDatabase();

                routeData.insertRoute(route);

                routeData.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
