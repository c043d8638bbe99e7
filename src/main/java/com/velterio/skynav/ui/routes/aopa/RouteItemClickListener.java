/*
 * Turns a tap on a row of the routes list into a details request: the adapter item at the tapped
 * position is the route summary shown in that row.
 */
package com.velterio.skynav.ui.routes.aopa;

import android.view.View;
import android.widget.AdapterView;

import com.velterio.skynav.webservices.aopa.AOPARouteSummary;

class RouteItemClickListener implements AdapterView.OnItemClickListener {
    final AOPARoutesActivity activity;

    RouteItemClickListener(AOPARoutesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        AOPARouteSummary route = (AOPARouteSummary) adapterView.getItemAtPosition(i);

        activity.showRouteDetails(route);
    }
}
