/*
 * Periodic flight-state check for the map screen. It shows the TPP button only when an altitude
 * source is set. It tracks takeoff and landing from ground speed and, after a landing, can show
 * the airport diagram. It then schedules the chart update task.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.LocationData;

class MapFlightStateTask implements Runnable {

    final MapFragment mapFragment;

    MapFlightStateTask(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void run() {
        // An altitude source of -1 hides the button without removing it from the layout.
        if(Application.getInstance().altitudeSource == -1)
            mapFragment.btnTpp.setVisibility(View.INVISIBLE);
        else
            mapFragment.btnTpp.setVisibility(View.VISIBLE);

        // Check for takeoff/landing
        LocationData lastLocation = Application.getInstance().getLastLocation();
        // The two thresholds form a hysteresis. Below 30 knots while flying counts as a landing,
        // and above 50 knots counts as airborne. Example: at 40 knots the state stays as it was,
        // so speed jitter near one value does not toggle it.
        if(mapFragment.isFlying && lastLocation.getSpeed(LocationData.SpeedUnits.KNOTS) < 30.0f) {
            // Landed
            mapFragment.isFlying = false;
            // The diagram is shown once per landing, because isFlying is cleared first and this
            // branch needs it true.
            if(mapFragment.autoShowAptDiagram)
                mapFragment.showAirportDiagram(lastLocation.latitude, lastLocation.longitude);
        }
        else if(lastLocation.getSpeed(LocationData.SpeedUnits.KNOTS) > 50.0f) {
            // Took off
            mapFragment.isFlying = true;
        }

        // Removing pending posts first leaves one queued run, 500 ms after the latest call, so
        // frequent calls keep pushing the chart update back.
        mapFragment.handler.removeCallbacks(mapFragment.updateChartsTask);
        mapFragment.handler.postDelayed(mapFragment.updateChartsTask, 500L);
    }
}
