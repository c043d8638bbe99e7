/*
 * Opens a rename dialog prefilled with the route's current name. RenameResultListener receives
 * this listener and the input field, and saves the edited name if the user accepts.
 */
package com.velterio.skynav.ui.routes;

import android.view.View;
import android.widget.EditText;

import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.R;
import com.velterio.skynav.entities.Route;

class RenameClickListener implements View.OnClickListener {
    final RouteDetailsActivity activity;
    final Route route;

    RenameClickListener(RouteDetailsActivity setActivity, Route setRoute) {
        activity = setActivity;
        route = setRoute;
    }

    public void onClick(View v) {
        View view = activity.getLayoutInflater().inflate(R.layout.route_rename, null);
        EditText nameInput = (EditText)view.findViewById(R.id.txtName);
        nameInput.setText(route.routeName);
        // Selecting the whole name lets the user's first keystroke replace it rather than append
        // to it.
        nameInput.setSelection(0, route.routeName.length());

        // Show a dialog asking for input
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setTitle("Rename Route")
           .setView(view)
           .setOnDialogResultListener(new RenameResultListener(this, nameInput))
           .show(activity.getFragmentManager(), null);
    }
}
