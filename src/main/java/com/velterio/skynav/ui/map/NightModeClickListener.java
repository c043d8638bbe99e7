/*
 * Hands each click to Utility.setNightMode with the map activity as argument; this class keeps no
 * other state.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

import com.velterio.skynav.Utility;

class NightModeClickListener implements View.OnClickListener {
    final MapActivity activity;
    NightModeClickListener(MapActivity activity) { this.activity = activity; }
    public void onClick(View view) {
        Utility.setNightMode(activity);
    }
}
