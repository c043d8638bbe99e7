/*
 * Forwards a tap on the details dialog's import button to RouteDetailsDialogFragment.importRoute,
 * which starts the import task.
 */
package com.velterio.skynav.ui.routes.aopa;

import android.view.View;

class ImportClickListener implements View.OnClickListener {
    final RouteDetailsDialogFragment fragment;
    ImportClickListener(RouteDetailsDialogFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(View view) {
        fragment.importRoute();
    }
}
