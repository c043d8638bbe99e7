/*
 * Passes a tapped optimizer table row to the activity's selectRow; the cast means it may only be
 * attached to TableRow views.
 */
package com.velterio.skynav.ui.routes;

import android.view.View;
import android.widget.TableRow;

class ToggleRowClickListener implements View.OnClickListener {
    private final AltitudeOptimizerActivity activity;

    ToggleRowClickListener(AltitudeOptimizerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.selectRow((TableRow) v);
    }
}
