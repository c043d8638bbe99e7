/*
 * Registered as a GestureDetector double-tap listener. For each confirmed single tap or double tap
 * it finds the HUD item in the touched corner and lets that item handle the gesture, returning
 * whether the item consumed it.
 */
package com.velterio.skynav.ui.map.hud;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Hands single and double taps in a corner to the HUD item shown there. The corners are the same
 * 75 dp zones as HudView's long-press picker.
 */
class CornerTapListener implements GestureDetector.OnDoubleTapListener {
    final HudView view;

    CornerTapListener(HudView view) {
        this.view = view;
    }

    /**
     * The item in the corner under the event, or null outside the corners.
     */
    private IHUDItem itemAt(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        // This is 75 dp in pixels, so at density 2.0 each zone is 150 px square; the cast
        // truncates.
        int touchableArea = (int) (75f * view.getResources().getDisplayMetrics().density);

        // Zones are tested in the order top-left, top-right, bottom-left, bottom-right. Where
        // zones overlap on a small view, the earlier test wins.
        if (x < touchableArea && y < touchableArea) {
            return view.hudRenderer.getTopLeft();
        } else if (x > view.getWidth() - touchableArea && y < touchableArea) {
            return view.hudRenderer.getTopRight();
        } else if (x < touchableArea && y > view.getHeight() - touchableArea) {
            return view.hudRenderer.getBottomLeft();
        } else if (x > view.getWidth() - touchableArea && y > view.getHeight() - touchableArea) {
            return view.hudRenderer.getBottomRight();
        }
        return null;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        IHUDItem item = itemAt(e);
        // A tap outside the corners returns false, leaving the event unconsumed.
        return item != null && item.onTapped(view.getContext());
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        IHUDItem item = itemAt(e);
        return item != null && item.onDoubleTapped(view.getContext());
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Events inside the double tap are never consumed here.
        return false;
    }
}
