/*
 * Click handler that asks for confirmation before deleting the route with the stored id. The
 * deletion itself runs in DeleteResultListener, which reads routeId and activity back through this
 * listener.
 */
package com.velterio.skynav.ui.routes;

import android.view.View;

import com.velterio.skynav.ConfirmDialogFragment;

class DeleteClickListener implements View.OnClickListener {
    final RouteDetailsActivity activity;
    final int routeId;

    DeleteClickListener(RouteDetailsActivity setActivity, int setRouteId) {
        activity = setActivity;
        routeId = setRouteId;
    }

    public void onClick(View v) {
        // Ask the user if they want to delete the route
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setTitle("Delete Route?")
                .setMessage("Are you sure you want to delete this route?")
                .setOnDialogResultListener(new DeleteResultListener(this))
                .show(activity.getFragmentManager(), null);
    }

}
