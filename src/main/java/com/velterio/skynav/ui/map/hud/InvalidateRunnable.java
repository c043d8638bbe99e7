/*
 * A Runnable that calls invalidate on the HUD view, so a redraw can be posted for later.
 */
package com.velterio.skynav.ui.map.hud;

/**
 * Redraws the HUD once; onDraw posts it again for the next frame.
 */
class InvalidateRunnable implements Runnable {
    final HudView view;

    InvalidateRunnable(HudView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.invalidate();
    }
}
