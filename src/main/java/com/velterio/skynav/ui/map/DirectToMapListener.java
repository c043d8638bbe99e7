package com.velterio.skynav.ui.map;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.velterio.skynav.entities.Waypoint;

// This class handles the onClick event from the direct to buttons in NearestINTActivity
class DirectToMapListener implements View.OnClickListener {
    /**
     * Kept only to reach the hosting activity through its context.
     */
    final NearestINTActivity.IntersectionAdapter adapter;

    DirectToMapListener(NearestINTActivity.IntersectionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // The button tag must hold a Waypoint. Any other tag throws ClassCastException.
        Waypoint view = (Waypoint)((Button) v).getTag();
        NearestActivity.directTo(view);

        // The adapter's context is the NearestINTActivity that hosts it
        NearestINTActivity activity = (NearestINTActivity) adapter.getContext();
        final Intent intent = new Intent(activity, MapActivity.class);
        activity.startActivity(intent);
        // Finishing removes this list, so going back from the map does not return to it.
        activity.finish();
    }
}
