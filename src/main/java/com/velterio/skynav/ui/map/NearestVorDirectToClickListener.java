/*
 * Handles a direct-to button in the nearest VOR list. The waypoint stored as the button's tag
 * becomes the direct-to target, the map activity starts, and the list activity finishes.
 */
package com.velterio.skynav.ui.map;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.velterio.skynav.entities.Waypoint;

class NearestVorDirectToClickListener implements View.OnClickListener {
    final NearestVORActivity.NavaidAdapter host;
    NearestVorDirectToClickListener(NearestVORActivity.NavaidAdapter host) { this.host = host; }
    public void onClick(View view) {
        NearestActivity.directTo((Waypoint)((Button)view).getTag());
        Intent intent = new Intent(host.activity, MapActivity.class);
        host.activity.startActivity(intent);
        host.activity.finish();
    }
}
