/*
 * On each global layout of MapActivity, it schedules a LeftFrameResizer one second later on
 * fadeHandler; the resizer removes this listener when it runs.
 */
package com.velterio.skynav.ui.map;

import android.view.ViewTreeObserver;

class MapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final MapActivity activity;

    MapLayoutListener(MapActivity activity) {
        this.activity = activity;
    }

    public void onGlobalLayout() {
        activity.fadeHandler.postDelayed(new LeftFrameResizer(this, this), 1000);
    }
}
