/*
 * Closes the route details dialog on its cancel button and then calls the listener's onDismiss;
 * unlike the login cancel, the dialog is dismissed before the listener is told.
 */
package com.velterio.skynav.ui.routes.aopa;

import android.view.View;

class RouteDetailsCancelClickListener implements View.OnClickListener {
    final RouteDetailsDialogFragment fragment;
    RouteDetailsCancelClickListener(RouteDetailsDialogFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(View view) {
        fragment.dismiss();
        fragment.mListener.onDismiss();
    }
}
