/*
 * Hosts METAR and TAF weather tabs for one airport, each tab running its own activity inside this
 * ActivityGroup. The airport id and coordinates from the launching intent are passed unchanged to
 * both tab activities. Without a network connection it shows a toast and returns before setting
 * any content, leaving the activity open but empty.
 */
package com.velterio.skynav.ui.waypoints;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.ui.wx.WxMetarActivity;
import com.velterio.skynav.ui.wx.WxTafActivity;

public class WxTab extends ActivityGroup {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If there's no internet connection, tell the user and turn back.
        if (!Application.getInstance().isNetworkConnected()) {
            Toast.makeText(this, "Wx updates require an internet connection.", Toast.LENGTH_LONG).show();
            return;
        }

        setContentView(R.layout.weather_tabs);

        // Add a tabhost to hold the tabs.
        TabHost host = (TabHost) findViewById(android.R.id.tabhost);
        // The TabHost must be set up with the local activity manager before tabs whose content is
        // an Intent can be added.
        host.setup(this.getLocalActivityManager());

        String airportId = getIntent().getStringExtra("id");
        // Missing coordinates default to 0.0 and are passed on to both tabs as they are.
        double dblLat = getIntent().getDoubleExtra("lat", 0.0);
        double dblLon = getIntent().getDoubleExtra("lon", 0.0);

        TabHost.TabSpec spec = host.newTabSpec("METAR");
        spec.setContent(new Intent().setClass(this, WxMetarActivity.class).putExtra("id", airportId).putExtra("lat", dblLat).putExtra("lon", dblLon));
        spec.setIndicator(Utility.createTabView(host.getContext(), "METAR"));
        host.addTab(spec);

        spec = host.newTabSpec("TAF");
        spec.setContent(new Intent().setClass(this, WxTafActivity.class).putExtra("id", airportId).putExtra("lat", dblLat).putExtra("lon", dblLon));
        spec.setIndicator(Utility.createTabView(host.getContext(), "TAF"));
        host.addTab(spec);
    }

}
