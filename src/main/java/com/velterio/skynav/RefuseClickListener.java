/*
 * Refuse-button handler that finishes the activity reached through the PostLoginRunnable's parent.
 */
package com.velterio.skynav;

import android.view.View;

class RefuseClickListener implements View.OnClickListener {

    final PostLoginRunnable parent;

    RefuseClickListener(PostLoginRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        parent.parent.activity.finish();
    }

}
