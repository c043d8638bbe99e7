/*
 * Implements the details dialog's result callbacks for dialogs opened by LoadRouteDetailsTask,
 * which passes itself in when creating it.
 */
package com.velterio.skynav.ui.routes.aopa;

import com.velterio.skynav.webservices.aopa.AOPARouteDetails;

class RouteDetailsListener implements RouteDetailsDialogFragment.OnDialogResultListener {
    final LoadRouteDetailsTask task;

    RouteDetailsListener(LoadRouteDetailsTask task) {
        this.task = task;
    }

    @Override
    public void onImport(AOPARouteDetails route) {
    }

    @Override
    public void onDismiss() {
    }
}
