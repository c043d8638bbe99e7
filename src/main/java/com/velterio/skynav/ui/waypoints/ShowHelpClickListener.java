/*
 * Shows a new QuickPlanHelpDialogFragment through the quick plan fragment's manager, with no tag.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;

class ShowHelpClickListener implements View.OnClickListener {

    final QuickPlanDialogFragment fragment;

    ShowHelpClickListener(QuickPlanDialogFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        QuickPlanHelpDialogFragment helpFragment = new QuickPlanHelpDialogFragment();
        helpFragment.show(fragment.getFragmentManager(), null);
    }
}
