/*
 * Toggles edit mode on the MapFragment held under tag "left" in MapActivity.
 */
package com.velterio.skynav.ui.map;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;

class MapEditModeClickListener implements View.OnClickListener {
    final MapActivity activity;
    MapEditModeClickListener(MapActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("left");
        // instanceof is false for null, so a tap with no fragment in that slot, or some other
        // fragment there, is ignored.
        if(fragment instanceof MapFragment){
            MapFragment mapFrag = (MapFragment)fragment;
            mapFrag.toggleEditMode();
        }
    }
}
