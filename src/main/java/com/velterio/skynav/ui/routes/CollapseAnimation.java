/*
 * Shrinks a view's layout height from targetHeight to zero, requesting a new layout each frame,
 * then hides it.
 */
package com.velterio.skynav.ui.routes;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class CollapseAnimation extends Animation {
    final AltitudeOptimizerActivity activity;
    private final int targetHeight;
    private final View view;

    CollapseAnimation(AltitudeOptimizerActivity activity, View v, int targetHeight) {
        this.activity = activity;
        this.view = v;
        this.targetHeight = targetHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // At the end the view goes GONE, which is what SectionToggleClickListener tests for a
        // collapsed section.
        if (interpolatedTime == 1)
            view.setVisibility(View.GONE);
        else {
            // For example targetHeight 200 at time 0.25 gives 200 - 50 = 150.
            view.getLayoutParams().height = targetHeight - (int) (targetHeight * interpolatedTime);
            view.requestLayout();
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
