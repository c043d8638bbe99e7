/*
 * Loads an airport by id on a background thread, then its comm frequencies and runways, into
 * fields of the quick info activity, and hands off to the UI thread once all three steps have run.
 */
package com.velterio.skynav.ui.map;

import android.util.Log;

class AirportLoadTask implements Runnable {

    final AirportQuickInfoActivity activity;
    final int airportId;

    AirportLoadTask(AirportQuickInfoActivity activity, int airportId) {
        this.activity = activity;
        this.airportId = airportId;
    }

    @Override
    public void run() {

        try {
            activity.airport = activity.airportData.getAirportById(
                    airportId);
        } catch (Exception ex) {
            Log.e("SkyNav", "Error getting airport: " + ex.toString());
        }

        // Both later lookups key on the icao and location ids held in activity.airport, so they
        // depend on the first step; an exception in any step is logged and the next step still
        // runs.
        try {
            activity.frequencies = activity.airportData.getCommFrequencies(
                    activity.airport.icao_id,
                    activity.airport.location_id);
        } catch (Exception ex) {
            Log.e("SkyNav", "Error getting comm frequencies from the database: " + ex.toString());
        }

        try {
            activity.runways = activity.airportData.getRunways(
                    activity.airport.icao_id,
                    activity.airport.location_id);
        } catch (Exception ex) {
            Log.e("SkyNav", "Error getting runway data: " + ex.toString());
        }

        // Posted whether or not the lookups succeeded, so loadRunnable runs even when some fields
        // were not filled.
        activity.runOnUiThread(activity.loadRunnable);
    }
}
