/*
 * Opens the winds-aloft screen at a navaid's position from its quick-info activity.
 */
package com.velterio.skynav.ui.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.ui.wx.WindsAloftSlice;

class NavaidWindsAloftListener implements View.OnClickListener {

    final NavaidQuickInfoActivity activity;
    final Navaid navaid;

    NavaidWindsAloftListener(NavaidQuickInfoActivity activity, Navaid navaid) {
        this.activity = activity;
        this.navaid = navaid;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, WindsAloftSlice.class);
        Bundle bundle = new Bundle();

        // Latitude comes from y and longitude from x, the same keys and mapping the airport
        // listener uses.
        bundle.putDouble("lat", navaid.getCoordinates().y);
        bundle.putDouble("lon", navaid.getCoordinates().x);
        intent.putExtras(bundle);
        // Unlike the airport version, this does not close the quick-info screen, so Back returns
        // to it.
        activity.startActivity(intent);
    }
}
