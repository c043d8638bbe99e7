/*
 * Shows the user's saved routes, fetched through AOPAFlightPlanner, in a list and lets the user
 * open one for details. onCreate either shows a LoginDialogFragment or calls loadRoutes at once
 * when already logged in; after the dialog, LoginResultListener calls loadRoutes on success or
 * finishes the activity on cancel. loadRoutes runs LoadRoutesTask, which hands the sorted list
 * back to showRoutes. A tapped row goes through RouteItemClickListener to showRouteDetails, which
 * runs LoadRouteDetailsTask. Each task dismisses the progress dialog it is given.
 */
package com.velterio.skynav.ui.routes.aopa;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ListView;

import com.velterio.skynav.CustomTitleActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.webservices.aopa.AOPAFlightPlanner;
import com.velterio.skynav.webservices.aopa.AOPARouteSummary;

import java.util.List;

public class AOPARoutesActivity extends CustomTitleActivity {

    final void loadRoutes() {
        ProgressDialog progressDialog = ProgressDialog.show(this, "Please Wait", "Loading your saved routes from AOPA...", false);

        LoadRoutesTask loadRoutesTask = new LoadRoutesTask(this, progressDialog);
        loadRoutesTask.execute();
    }

    void showRouteDetails(AOPARouteSummary route) {
        // The final false makes this dialog non-cancelable, so the user waits until
        // LoadRouteDetailsTask dismisses it.
        ProgressDialog progressDialog = ProgressDialog.show(AOPARoutesActivity.this, "Loading Route", "Please wait...", true, false);

        LoadRouteDetailsTask loadRouteDetailsTask = new LoadRouteDetailsTask(this, route, progressDialog);
        loadRouteDetailsTask.execute();
    }

    void showRoutes(List<AOPARouteSummary> routesList) {
        ListView lvRoutes = (ListView) findViewById(R.id.lvRoutes);

        // The adapter takes an array; passing a zero-length array lets toArray allocate one of the
        // right size.
        AOPARouteSummary[] routes = routesList.toArray(new AOPARouteSummary[0]);

        lvRoutes.setAdapter(new RouteSummaryAdapter(this, this, android.R.layout.simple_list_item_1, routes));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aopa_routes);

        if (!AOPAFlightPlanner.isLoggedIn()) {
            new LoginDialogFragment()
                    .setResultListener(new LoginResultListener(this))
                    .show(getFragmentManager(), null);
        } else {
            loadRoutes();
        }

        // The click listener is attached in both login branches, so it is in place before any rows
        // exist.
        ListView lvRoutes = (ListView) findViewById(R.id.lvRoutes);
        lvRoutes.setOnItemClickListener(new RouteItemClickListener(this));
    }

}
