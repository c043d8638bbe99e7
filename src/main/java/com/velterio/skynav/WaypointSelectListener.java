/*
 * Applies a waypoint picked from the dialog. It looks the waypoint up by index in the fragment's
 * waypoints, labels the picker button with its short name, stores the waypoint as the button's
 * tag, and then asks the fragment to show the elevation disclaimer.
 */
package com.velterio.skynav;

import android.content.DialogInterface;

import com.velterio.skynav.entities.Waypoint;

class WaypointSelectListener implements android.content.DialogInterface.OnClickListener {

    final WaypointPickerClickListener picker;

    WaypointSelectListener(WaypointPickerClickListener waypointPickerClickListener) {
        picker = waypointPickerClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Waypoint waypoint = picker.fragment.waypoints[which];

        picker.button.setText(waypoint.getShortName());
        picker.button.setTag(waypoint);

        picker.fragment.showElevationDisclaimer(waypoint);
    }

}
