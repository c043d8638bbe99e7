/*
 * Runs on the UI thread after OptimizerTask finishes: it fills the results table only when winds
 * data arrived, closes the progress dialog, then shows and expands the winds section and toggles
 * the cruise parameters section, even when no results came back.
 */
package com.velterio.skynav.ui.routes;

import android.view.View;
import android.widget.LinearLayout;

import com.velterio.skynav.R;

class OptimizerResultsUiUpdater implements Runnable {
    final OptimizerTask task;

    OptimizerResultsUiUpdater(OptimizerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.activity.windsAloft != null) task.activity.populateTable();
        try {
            task.progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinearLayout llWindsAloft = (LinearLayout) task.activity.findViewById(R.id.llWindsAloft);
        llWindsAloft.setVisibility(View.VISIBLE);

        task.activity.animateExpand(llWindsAloft);
        task.activity.toggleSection(task.activity.findViewById(R.id.llCruiseParameters));
    }
}
