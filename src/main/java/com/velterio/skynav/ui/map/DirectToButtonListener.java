/*
 * Turns a tap on a Button whose tag holds a Waypoint into a direct-to that waypoint, then opens
 * the map and finishes the list activity.
 */
package com.velterio.skynav.ui.map;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.velterio.skynav.entities.Waypoint;

class DirectToButtonListener implements View.OnClickListener {
    final NearestNDBActivity.NavaidAdapter actions;

    DirectToButtonListener(NearestNDBActivity.NavaidAdapter actions) {
        this.actions = actions;
    }

    @Override
    public void onClick(View v) {
        // The view must be a Button whose tag is a Waypoint, or the casts throw.
        Waypoint wpt = (Waypoint) ((Button) v).getTag();
        NearestActivity.directTo(wpt);
        Intent intent = new Intent(actions.activity, MapActivity.class);
        actions.activity.startActivity(intent);
        actions.activity.finish();
    }
}
