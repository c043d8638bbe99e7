/*
 * Handles a tap on a row's direct-to button. It reads the waypoint stored as the button's tag,
 * passes it to the fragment's listener through onDirectTo, and closes the hosting activity unless
 * that activity is the map.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;
import android.widget.Button;

import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.MapActivity;

class IntersectionDirectToListener implements View.OnClickListener {

    final NearestIntersectionFragment.IntersectionAdapter adapter;

    IntersectionDirectToListener(final NearestIntersectionFragment.IntersectionAdapter adapter) { this.adapter = adapter; }

    @Override
    public void onClick(View v) {
        Button button = (Button)v;
        // The tag must hold a Waypoint; any other object throws ClassCastException here.
        Waypoint intersection = (Waypoint)button.getTag();
        adapter.fragment.mListener.onDirectTo(intersection);
        // Inside MapActivity the screen stays open; any other host activity is finished after the
        // direct-to is issued.
        if (!(adapter.fragment.getActivity() instanceof MapActivity)) {
            adapter.fragment.getActivity().finish();
        }
    }
}
