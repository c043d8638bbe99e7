/*
 * Click handler that makes its route the application's active route, confirms with a short toast
 * and then closes the route details activity.
 */
package com.velterio.skynav.ui.routes;

import android.view.View;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.Route;

class ActivateRouteListener implements View.OnClickListener {
    final RouteDetailsActivity activity;
    final Route route;

    ActivateRouteListener(RouteDetailsActivity setActivity, Route setRoute) {
        activity = setActivity;
        route = setRoute;
    }

    public void onClick(View v) {
        Application.getInstance().setActiveRoute(route);
        Toast.makeText(activity, "Route Activated", Toast.LENGTH_SHORT).show();
        activity.finish();
    }
}
