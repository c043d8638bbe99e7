package com.velterio.skynav.ui.map;

import android.view.View;

/**
 * Hides the follow button; INVISIBLE keeps its layout space.
 */
class HideMapViewRunnable implements Runnable {
    final MapView view;
    HideMapViewRunnable(MapView view) { this.view = view; }
    public void run() { view.followButton.setVisibility(View.INVISIBLE); }
}
