/*
 * Click handler that ends the altitude optimizer screen by finishing its activity, with no other
 * cleanup or saved state.
 */
package com.velterio.skynav.ui.routes;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    private final AltitudeOptimizerActivity activity;

    CancelClickListener(AltitudeOptimizerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
