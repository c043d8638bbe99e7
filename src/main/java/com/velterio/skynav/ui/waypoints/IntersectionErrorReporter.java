/*
 * When run, shows a short toast reading "Error: " plus the exception's message in the activity of
 * the task's fragment; a null message appears as "Error: null".
 */
package com.velterio.skynav.ui.waypoints;

import android.widget.Toast;

class IntersectionErrorReporter implements Runnable {

    final Exception e;
    final NearestIntersectionFragment.IntersectionLoadTask task;

    IntersectionErrorReporter(final NearestIntersectionFragment.IntersectionLoadTask task, final Exception e) {
        this.task = task;
        this.e = e;
    }

    @Override
    public void run() {
        Toast.makeText(task.fragment.getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
