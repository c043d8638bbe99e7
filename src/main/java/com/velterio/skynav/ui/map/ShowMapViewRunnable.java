package com.velterio.skynav.ui.map;

import android.view.View;

/**
 * Shows the follow button only while the map is not following GPS.
 */
class ShowMapViewRunnable implements Runnable {
    final MapView view;
    ShowMapViewRunnable(MapView view) { this.view = view; }
    public void run() {
        if (!view.followGps)
            view.followButton.setVisibility(View.VISIBLE);
    }
}
