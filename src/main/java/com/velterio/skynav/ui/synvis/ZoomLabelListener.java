/*
 * Zoom handler that shows the scale with one decimal and an x suffix, such as "2.0x". Scales below
 * 1.05 hide the label, so 1.04 is hidden and 1.05 is shown.
 */
package com.velterio.skynav.ui.synvis;

import android.view.View;
import android.widget.TextView;

class ZoomLabelListener implements SynVisView.OnZoomChangedListener {
    final SVFragment fragment;
    final TextView zoomLabel;

    ZoomLabelListener(SVFragment fragment, TextView zoomLabel){
        this.fragment = fragment;
        this.zoomLabel = zoomLabel;
    }

    @Override
    public void onZoomChanged(float zoomScale) {
        zoomLabel.setText(String.format("%.1fx", zoomScale));
        if(zoomScale < 1.05f)
            zoomLabel.setVisibility(View.GONE);
        else
            zoomLabel.setVisibility(View.VISIBLE);
    }
}
