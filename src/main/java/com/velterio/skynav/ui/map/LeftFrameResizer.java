/*
 * Sizes MapActivity's left frame once layout has settled. When the separator is visible, it splits
 * the frame container with the right frame by splitRatio: by width in landscape, and in portrait
 * by the height left below the toolbar. With no visible separator, the left frame takes the full
 * space and splitRatio is reset to a default for the next split. It runs from MapLayoutListener
 * and unregisters that listener first.
 */
package com.velterio.skynav.ui.map;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.velterio.skynav.R;

class LeftFrameResizer implements Runnable {

    final MapLayoutListener owner;
    final ViewTreeObserver.OnGlobalLayoutListener listener;

    LeftFrameResizer(MapLayoutListener owner, ViewTreeObserver.OnGlobalLayoutListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public void run() {

        // Detaching the global layout listener first keeps the setLayoutParams calls below from
        // scheduling another resize on the next layout pass.
        owner.activity.findViewById(android.R.id.content).getViewTreeObserver()
                .removeGlobalOnLayoutListener(this.listener);

        // Read after layout so the container has real dimensions to split.
        int windowWidth = owner.activity.findViewById(R.id.frameContainer).getWidth();
        int windowHeight = owner.activity.findViewById(R.id.frameContainer).getHeight();

        // Get the left frame's layout parameters
        FrameLayout layoutLeft = (FrameLayout) owner.activity.findViewById(R.id.leftFrame);

        // Manually resize the first subview
        ViewGroup.LayoutParams layoutParamsLeft = layoutLeft.getLayoutParams();
        if (owner.activity.isLandscape()) {
            if (owner.activity.separator != null && owner.activity.separator.getVisibility() == View.VISIBLE) {
                // A 1000 px wide container with splitRatio 0.6 gives a 600 px left frame.
                layoutParamsLeft.width = (int) (windowWidth * owner.activity.splitRatio);
                layoutParamsLeft.height = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutLeft.setLayoutParams(layoutParamsLeft);
            } else {
                layoutParamsLeft.width = windowWidth;
                layoutParamsLeft.height = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutLeft.setLayoutParams(layoutParamsLeft);
                // The landscape default gives the left frame 0.6 of the width once the split is
                // shown.
                owner.activity.splitRatio = .6f;
            }
        } else {
            // A 1200 px container with a 100 px toolbar leaves 1100 px; a ratio of 0.5 then gives
            // a 550 px left frame.
            int remainingHeight = windowHeight - owner.activity.findViewById(R.id.toolBar).getHeight();
            if (owner.activity.separator != null && owner.activity.separator.getVisibility() == View.VISIBLE) {
                layoutParamsLeft.height = (int) (remainingHeight * owner.activity.splitRatio);
                layoutParamsLeft.width = windowWidth;
                layoutLeft.setLayoutParams(layoutParamsLeft);
            } else {
                layoutParamsLeft.height = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParamsLeft.width = windowWidth;
                layoutLeft.setLayoutParams(layoutParamsLeft);
                // The portrait default splits the remaining height in half.
                owner.activity.splitRatio = .5f;
            }
        }
    }
}
