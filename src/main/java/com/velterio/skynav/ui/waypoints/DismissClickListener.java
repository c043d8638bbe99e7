/*
 * Handles a button tap by closing the QuickPlanDialogFragment given at construction.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;

class DismissClickListener implements View.OnClickListener {

    final QuickPlanDialogFragment fragment;

    DismissClickListener(QuickPlanDialogFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.dismiss();
    }
}
