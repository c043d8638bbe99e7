/*
 * Adds the navaid to the route through its quick-info activity and then closes that activity.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

import com.velterio.skynav.entities.Navaid;

class NavaidQuickInfoCloseListener implements View.OnClickListener {
    final NavaidQuickInfoActivity activity;
    final Navaid navaid;

    NavaidQuickInfoCloseListener(NavaidQuickInfoActivity activity, Navaid navaid) {
        this.activity = activity;
        this.navaid = navaid;
    }

    @Override
    public void onClick(View view) {
        // Routing is done before finish, while the activity is still live.
        activity.routeToNavaid(navaid);
        activity.finish();
    }
}
