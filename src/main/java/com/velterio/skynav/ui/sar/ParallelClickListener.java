/*
 * Lets a view's clicks start ParallelFragment's processInput without the fragment implementing
 * OnClickListener itself.
 */
package com.velterio.skynav.ui.sar;

import android.view.View;

class ParallelClickListener implements View.OnClickListener {
    final ParallelFragment fragment;

    ParallelClickListener(ParallelFragment frag) {
        fragment = frag;
    }

    /**
     * Every tap is handed to the fragment's processInput; no state is kept here.
     */
    public void onClick(View v) {
        fragment.processInput();
    }
}
