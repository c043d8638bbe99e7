/*
 * Removes the current item from a TouchListView when its tracked view is flung to the right faster
 * than 1000 and released past two thirds of that view's drawing width.
 */
package com.velterio.skynav;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

class TouchListFlingListener extends GestureDetector.SimpleOnGestureListener {
    final TouchListView touchListView;

    TouchListFlingListener(TouchListView tlv) {
        touchListView = tlv;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        if (touchListView.view != null) {
            if (velocityX > 1000) {
                Rect rect = touchListView.drawingRect;
                touchListView.view.getDrawingRect(rect);
                // For example, a right edge of 900 gives a threshold of 600, so a fling ending at
                // x = 700 removes the item; the integer arithmetic rounds down.
                if (event2.getX() > rect.right * 2 / 3) {
                    touchListView.resetTouch();

                    touchListView.items.remove(touchListView.currentItem);
                    touchListView.refreshList(true);
                }
            }
        }
        else {
            // Only a missing view returns false; every other fling is consumed, even one that
            // removes nothing.
            return false;
        }
        return true;
    }
}
