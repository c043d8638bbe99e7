/*
 * Cancel handler for the airway-routing dialog built by AddIntersectionClickListener; cancelling
 * adds nothing and leaves the activity open.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.DialogInterface;

class IntersectionCancelListener implements DialogInterface.OnCancelListener
{

    final AddIntersectionClickListener parent;

    IntersectionCancelListener(AddIntersectionClickListener parent)
    {
        this.parent = parent;
    }

    public void onCancel(DialogInterface dialog)
    {

    }
}
