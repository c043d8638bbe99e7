/*
 * Handles the answer to the delete confirmation. On accept it removes the owner's route from the
 * database, closes the database, shows a toast and finishes the details activity; rejecting leaves
 * the route in place.
 */
package com.velterio.skynav.ui.routes;

import android.widget.Toast;

import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.data.RouteData;

class DeleteResultListener implements ConfirmDialogFragment.OnDialogResultListener {
    final DeleteClickListener owner;

    DeleteResultListener(DeleteClickListener setOwner) {
        owner = setOwner;
    }

    @Override
    public void onAccept() {
        RouteData db = new RouteData();
        db.openDatabase();
        db.deleteRoute(owner.routeId);
        db.close();
        Toast.makeText(owner.activity, "Route Deleted", Toast.LENGTH_SHORT).show();
        owner.activity.finish();
    }

    @Override
    public void onReject() {

    }
}
