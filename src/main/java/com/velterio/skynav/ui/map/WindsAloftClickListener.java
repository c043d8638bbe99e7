/*
 * Opens WindsAloftSlice for the quick info activity's airport, passing its position as lat and lon
 * extras; the quick info activity stays open.
 */
package com.velterio.skynav.ui.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velterio.skynav.ui.wx.WindsAloftSlice;

class WindsAloftClickListener implements View.OnClickListener {

    final AirportQuickInfoUpdater host;

    WindsAloftClickListener(AirportQuickInfoUpdater host) {
        this.host = host;
    }

    public void onClick(View view) {
        Intent intent = new Intent(host.activity, WindsAloftSlice.class);
        Bundle extras = new Bundle();
        // Coordinates keep latitude in y and longitude in x, so y goes to lat.
        extras.putDouble("lat", host.activity.airport.getCoordinates().y);
        extras.putDouble("lon", host.activity.airport.getCoordinates().x);
        intent.putExtras(extras);
        host.activity.startActivity(intent);
    }
}
