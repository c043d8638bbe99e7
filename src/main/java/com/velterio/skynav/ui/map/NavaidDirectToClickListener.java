/*
 * Sets a direct-to course to the fragment's navaid and then closes the quick-info fragment.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

class NavaidDirectToClickListener implements View.OnClickListener {

    final NavaidQuickInfoFragment navaidFragment;

    NavaidDirectToClickListener(NavaidQuickInfoFragment navaidQuickInfoFragment) {
        navaidFragment = navaidQuickInfoFragment;
    }

    @Override
    public void onClick(View view) {
        // The navaid is read at click time, so it must be set before the button can be clicked.
        navaidFragment.directTo(navaidFragment.mNavaid);
        navaidFragment.dismiss();
    }
}
