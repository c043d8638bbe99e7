/*
 * Worker-thread job that asks the weather component for altitude optimizer results along the
 * active route, stores them in the activity's windsAloft field, then posts
 * OptimizerResultsUiUpdater to the UI thread.
 */
package com.velterio.skynav.ui.routes;

import android.app.ProgressDialog;

import com.velterio.skynav.Application;
import com.velterio.skynav.WxComponent;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.entities.WindsAloft;

import java.util.List;

import org.joda.time.DateTime;

class OptimizerTask implements Runnable {
    final AltitudeOptimizerActivity activity;
    private final float cruiseSpeed;
    private final float fuelRate;
    final ProgressDialog progressDialog;
    private final DateTime departure;

    OptimizerTask(AltitudeOptimizerActivity activity, float cruiseSpeed, float fuelRate, DateTime departure, ProgressDialog progressDialog) {
        this.activity = activity;
        this.cruiseSpeed = cruiseSpeed;
        this.fuelRate = fuelRate;
        this.departure = departure;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        List<WindsAloft> altitudes = null;
        WxComponent comp = new WxComponent();

        Waypoint[] wps = Application.getInstance().getActiveRoute().getWaypoints();
        try {
            // The fourth argument is 1000 feet expressed in meters: 1000 * 0.3048 = 304.8.
            altitudes = comp.getOptimizerResults(wps, cruiseSpeed, fuelRate, 1000 * 0.3048f, departure);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure altitudes stays null, which the UI updater checks before filling the table,
        // and the dialog is still dismissed.
        activity.windsAloft = altitudes;
        activity.runOnUiThread(new OptimizerResultsUiUpdater(OptimizerTask.this));
    }
}
