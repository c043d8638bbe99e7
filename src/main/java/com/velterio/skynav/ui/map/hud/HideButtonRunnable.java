/*
 * Pairs a HudView with its follow button, so that hiding the button can be posted and run later on
 * the view's thread.
 */
package com.velterio.skynav.ui.map.hud;

import android.view.View;
import android.widget.Button;

/**
 * Hides the follow button; INVISIBLE keeps its layout space.
 */
class HideButtonRunnable implements Runnable {
    final HudView view;
    final Button followButton;
    HideButtonRunnable(HudView view, Button followButton) { this.view = view; this.followButton = followButton; }
    public void run() { followButton.setVisibility(View.INVISIBLE); }
}
