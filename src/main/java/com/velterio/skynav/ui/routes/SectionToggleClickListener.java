/*
 * Shared click handler for the two section titles of the optimizer screen, deciding from which
 * title was tapped and the current visibility whether to expand cruise parameters, toggle them, or
 * reveal the winds aloft results.
 */
package com.velterio.skynav.ui.routes;

import android.view.View;
import android.widget.LinearLayout;

import com.velterio.skynav.R;

class SectionToggleClickListener implements View.OnClickListener {
    private final AltitudeOptimizerActivity activity;

    SectionToggleClickListener(AltitudeOptimizerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        LinearLayout llParams = (LinearLayout) activity.findViewById(R.id.llCruiseParameters);
        LinearLayout llWinds = (LinearLayout) activity.findViewById(R.id.llWindsAloft);

        if (v == activity.findViewById(R.id.lblCruiseParameters) && llParams.getVisibility() == View.GONE) {
            activity.animateExpand(llParams);
        } else if (v == activity.findViewById(R.id.lblCruiseParameters) && llWinds.getVisibility() != View.GONE) {
            activity.toggleSection(llParams);
        } else if (v == activity.findViewById(R.id.lblWindsAloftTitle) && activity.windsAloft != null && llWinds.getVisibility() == View.GONE) {
            activity.animateExpand(llWinds);
            activity.toggleSection(llParams);
        }
    }
}
