/*
 * Button handler that opens a list dialog titled "Target Waypoint" over the given names. The
 * chosen index goes to WaypointSelectListener, which reads this picker's fragment and button
 * fields.
 */
package com.velterio.skynav;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

class WaypointPickerClickListener implements View.OnClickListener {

    final VnavPreferencesFragment fragment;

    /**
     * The chosen index is used directly on the fragment's waypoints array, so these names must
     * follow the same order.
     */
    final String[] names;

    final Button button;

    WaypointPickerClickListener(VnavPreferencesFragment fragment, String[] names, Button button) {
        this.fragment = fragment;
        this.names = names;
        this.button = button;
    }

    @Override
    public void onClick(View arg0) {
        new AlertDialog.Builder(fragment.getActivity()).setItems(names, new WaypointSelectListener(this)).setTitle("Target Waypoint").create().show();
    }

}
