/*
 * Cancel handler for a dialog opened from NdbRouteClickListener; cancelling does nothing, so the
 * route is left as it was.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.DialogInterface;

class AirwayCancelListener implements DialogInterface.OnCancelListener {

    final NdbRouteClickListener parent;

    AirwayCancelListener(NdbRouteClickListener parent)
    {
        this.parent = parent;
    }

    public void onCancel(DialogInterface dialog)
    {
        return;
    }
}
