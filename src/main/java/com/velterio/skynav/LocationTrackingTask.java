/*
 * Sends one position report through GCM on a background thread. It builds a Bundle of string
 * fields from the user ID and the fix, then hands it to gcmClient.send. Any exception is printed
 * and dropped, so a failed report is not retried here.
 */
package com.velterio.skynav;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.Locale;

class LocationTrackingTask extends AsyncTask<Void, Void, Void> {

    final Application application;
    final Location location;

    LocationTrackingTask(Application application, Location location) {
        this.application = application;
        this.location = location;
    }

    protected Void doInBackground(Void... params) {
        try {
            Bundle data = new Bundle();
            data.putString("userId", application.uid);
            data.putString("message_type", "tracking");
            // Locale.US keeps a dot as the decimal separator on any device; %f gives six decimals,
            // so latitude 47.5 becomes "47.500000".
            data.putString("timestamp", String.format(Locale.US, "%d", location.getTime()));
            data.putString("lat", String.format(Locale.US, "%f", location.getLatitude()));
            data.putString("lon", String.format(Locale.US, "%f", location.getLongitude()));
            // Altitude comes as a double and is narrowed to float before formatting.
            data.putString("alt", String.format(Locale.US, "%f", (float) location.getAltitude()));
            data.putString("track", String.format(Locale.US, "%f", location.getBearing()));
            data.putString("speed", String.format(Locale.US, "%f", location.getSpeed()));
            // The message ID is "tracking-" plus the current milliseconds, and 900 is the
            // time-to-live in seconds.
            application.gcmClient.send("YOUR_GCM_SENDER_ID@gcm.googleapis.com", "tracking-" + System.currentTimeMillis(),
                    900, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
