/*
 * Collapses or expands the activity's tool bar on each click by switching its layout height
 * between 0 and WRAP_CONTENT. It also swaps the arrow glyph in the clicked view to match.
 */
package com.velterio.skynav.ui.map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velterio.skynav.R;

class NavToggleListener implements View.OnClickListener {

    final MapActivity activity;

    NavToggleListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        View toolBar = activity.findViewById(R.id.toolBar);
        // The indicator is looked up inside the clicked view, so that view must contain
        // lblToggleIndicator.
        TextView toggleIndicator = (TextView) view.findViewById(R.id.lblToggleIndicator);
        ViewGroup.LayoutParams params = toolBar.getLayoutParams();

        // Any non-zero height, including the WRAP_CONTENT constant, counts as expanded, so the
        // first click on a visible bar collapses it.
        if (params.height != 0) {
            params.height = 0;
            toolBar.setLayoutParams(params);

            toggleIndicator.setText(activity.getString(R.string.fa_angle_double_up));
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            toolBar.setLayoutParams(params);

            toggleIndicator.setText(activity.getString(R.string.fa_angle_double_down));
        }
    }
}
