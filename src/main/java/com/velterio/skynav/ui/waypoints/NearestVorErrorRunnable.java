/*
 * Keeps the failing task and its exception until the toast runs. The context is the activity of
 * the task's fragment.
 */
package com.velterio.skynav.ui.waypoints;

import android.widget.Toast;

/**
 * Shows a NavaidLoadTask error as a short toast. It is packaged as a Runnable so the toast can run
 * on the UI thread.
 */
class NearestVorErrorRunnable implements Runnable {
    final Exception error;
    final NearestVORFragment.NavaidLoadTask loader;

    NearestVorErrorRunnable(NearestVORFragment.NavaidLoadTask navaidLoadTask, Exception exception){
        loader = navaidLoadTask;
        error = exception;
    }

    @Override
    public void run() {
        // getActivity returns null once the fragment is detached, so this must run while the
        // fragment is attached.
        Toast.makeText(loader.fragment.getActivity(), "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
