/*
 * Grows a view's layout height from zero toward targetHeight, requesting a new layout on each
 * frame.
 */
package com.velterio.skynav.ui.routes;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class ExpandAnimation extends Animation {
    final AltitudeOptimizerActivity activity;
    private final int targetHeight;
    private final View view;

    ExpandAnimation(AltitudeOptimizerActivity activity, View v, int targetHeight) {
        this.activity = activity;
        this.view = v;
        this.targetHeight = targetHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The final frame uses WRAP_CONTENT so the view then fits its content; targetHeight 300 at
        // time 0.5 gives 150.
        view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
                : (int) (targetHeight * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
