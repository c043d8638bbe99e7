/*
 * Lets a view's clicks start ExpandingSquareFragment's processInput without the fragment
 * implementing OnClickListener itself.
 */
package com.velterio.skynav.ui.sar;

import android.view.View;

class ExpandingSquareClickListener implements View.OnClickListener {
    final ExpandingSquareFragment fragment;

    ExpandingSquareClickListener(ExpandingSquareFragment frag) {
        fragment = frag;
    }

    /**
     * Every tap is handed to the fragment's processInput; no state is kept here.
     */
    public void onClick(View v) {
        fragment.processInput();
    }
}
