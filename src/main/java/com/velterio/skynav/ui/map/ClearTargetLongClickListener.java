/*
 * Long-click handler that sets the application's altitudeSource to -1 and returns true, so the
 * long click counts as consumed.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

import com.velterio.skynav.Application;

class ClearTargetLongClickListener implements View.OnLongClickListener {

    final MapFragment fragment;

    ClearTargetLongClickListener(MapFragment fragment) {
        this.fragment = fragment;
    }


    public boolean onLongClick(View v) {
      Application.getInstance().altitudeSource = -1;
      return true;
    }
}
