/*
 * Unregisters the application as a location listener; any exception is logged under "SkyNav" and
 * swallowed.
 */
package com.velterio.skynav;

import android.util.Log;

class LocationUpdateRemover implements Runnable {

    final Application application;

    LocationUpdateRemover(Application application) {
        this.application = application;
    }

    public void run() {
        try {
            application.locationManager.removeUpdates(application);
        } catch (Exception e) {
            Log.e("SkyNav", "Error removing location updates: " + e.toString());
        }
    }
}
