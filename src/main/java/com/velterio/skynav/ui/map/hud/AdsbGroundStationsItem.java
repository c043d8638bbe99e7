/*
 * Shows the ADS-B ground station count as a HUD item, re-reading it from ADSBDataManager at most
 * once per refresh interval and returning a cached string in between. A tap opens the ADS-B
 * diagnostics screen.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;
import android.content.Intent;

import com.velterio.skynav.adsb.ADSBDataManager;
import com.velterio.skynav.adsb.ADSBDiagnosticsActivity;

public class AdsbGroundStationsItem implements IHUDItem {

    private final int refreshIntervalMs = 15000;
    /**
     * Holds the last count as text; it starts as "0" but is replaced on the first getValue,
     * because lastRefreshTime starts at zero.
     */
    private String cachedStationCount = "0";
    private long lastRefreshTime = 0;

    @Override
    public String getLabel() {
        return "GND STATIONS";
    }

    @Override
    public String getValue() {
        if (System.currentTimeMillis() - lastRefreshTime > refreshIntervalMs) {
            // The timestamp is set before the read, so a call 10 s later returns the cached count
            // and one 15.001 s later reads again.
            lastRefreshTime = System.currentTimeMillis();

            cachedStationCount = "" +ADSBDataManager.getInstance().groundStationCount();
        }

        return cachedStationCount;
    }

    @Override
    public String getSubValue() {
        return "";
    }

    @Override
    public boolean onTapped(Context context) {

        context.startActivity(new Intent(context, ADSBDiagnosticsActivity.class));
        // Returns true to report the tap as handled.
        return true;

    }

    @Override
    public boolean onDoubleTapped(Context context) {
        return false;
    }
}
