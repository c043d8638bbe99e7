/*
 * Forwards every click on the view it is attached to into CircleFragment.processInput, whatever
 * view was clicked.
 */
package com.velterio.skynav.ui.sar;

import android.view.View;

class CircleClickListener implements View.OnClickListener {
    final CircleFragment fragment;

    CircleClickListener(CircleFragment frag) {
        fragment = frag;
    }

    public void onClick(View v) {
        fragment.processInput();
    }
}
