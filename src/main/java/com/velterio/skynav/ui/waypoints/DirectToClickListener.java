/*
 * Handles a tap on a row's direct-to button: it reads the waypoint stored in the button's tag and
 * passes it to the owning fragment's direct-to listener. It then closes the host activity unless
 * that activity is the map.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;
import android.widget.Button;

import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.MapActivity;

class DirectToClickListener implements View.OnClickListener {
    final NearestNDBFragment.NavaidAdapter task;

    DirectToClickListener(NearestNDBFragment.NavaidAdapter task) {
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        final Waypoint data = (Waypoint) ((Button)view).getTag();

        task.fragment.mListener.onDirectTo(data);

        if (!(task.fragment.getActivity() instanceof MapActivity)) {
            task.fragment.getActivity().finish();
        }
    }
}
