/*
 * Counterpart of the hide runnable: it is posted to reveal the HUD's follow button.
 */
package com.velterio.skynav.ui.map.hud;

import android.view.View;
import android.widget.Button;

/**
 * Shows the follow button only while the map is not following GPS.
 */
class ShowButtonRunnable implements Runnable {
    final HudView view;
    final Button followButton;
    ShowButtonRunnable(HudView view, Button followButton) { this.view = view; this.followButton = followButton; }
    public void run() {
        // The check runs at run time, so if following resumed after posting, the button stays
        // hidden.
        if (!view.mapView.isFollowingGps())
            followButton.setVisibility(View.VISIBLE);
    }
}
