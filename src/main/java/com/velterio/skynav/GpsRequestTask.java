/*
 * Re-registers the shared Application as a GPS location listener and records in its gpsAvailable
 * flag whether that succeeded.
 */
package com.velterio.skynav;

import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

class GpsRequestTask implements Runnable {
    final Application application;

    GpsRequestTask(Application app) {
        application = app;
    }

    @Override
    public void run() {
        try {
            application.locationManager.removeUpdates(application);
            // Zero minimum time and zero minimum distance ask for every fix the provider produces.
            application.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, application);
            application.gpsAvailable = true;
        }
        catch (Exception e) {
            // Any exception, such as a missing location permission, shows a toast, logs the error
            // and marks the GPS as unavailable.
            Toast.makeText(application, "Error: could not initialize the GPS system", Toast.LENGTH_LONG).show();
            Log.e("SkyNav", "Error requesting location updates: " + e.toString());
            application.gpsAvailable = false;
        }
    }
}
