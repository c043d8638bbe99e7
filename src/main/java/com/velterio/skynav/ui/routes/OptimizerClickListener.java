/*
 * Click handler on the route fragment that opens the altitude optimizer screen; unlike
 * OpenMapClickListener it leaves the current activity running underneath.
 */
package com.velterio.skynav.ui.routes;

import android.content.Intent;
import android.view.View;

class OptimizerClickListener implements View.OnClickListener {
    private final ActiveRouteFragmentV2 fragment;

    OptimizerClickListener(ActiveRouteFragmentV2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.getActivity(), AltitudeOptimizerActivity.class);
        fragment.startActivity(intent);
    }
}
