/*
 * Runs on the UI thread after WaypointListBuilder has gathered nearby waypoints. It clears the map
 * view's busy flag and shows the Waypoint Options dialog.
 */
package com.velterio.skynav.ui.map;

import android.app.AlertDialog;

import java.util.ArrayList;

class ShowWaypointOptionsRunnable implements Runnable {

    final WaypointListBuilder owner;
    final String[] items;
    /**
     * The labels list holds the fixed option rows followed by the waypoint rows;
     * WaypointOptionsClickListener subtracts the sizes of the two lists to map a tapped row back
     * to a waypoint.
     */
    final ArrayList waypoints;
    final ArrayList labels;

    ShowWaypointOptionsRunnable(WaypointListBuilder owner, String[] items, ArrayList waypoints, ArrayList labels) {
        this.owner = owner;
        this.items = items;
        this.waypoints = waypoints;
        this.labels = labels;
    }

    @Override
    public void run() {
        owner.view.busy = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(owner.view.getContext());
        builder.setTitle("Waypoint Options")
                .setItems(items, new WaypointOptionsClickListener(this))
                .create().show();
    }
}
