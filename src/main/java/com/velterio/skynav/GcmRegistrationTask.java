/*
 * Registers with GCM on a background thread, keeps the returned ID on the application, then calls
 * storeGcmRegistration. On IOException the trace is printed, the ID field is left unchanged and
 * nothing is stored.
 */
package com.velterio.skynav;

import android.os.AsyncTask;

import java.io.IOException;

class GcmRegistrationTask extends AsyncTask<Void, Void, Void> {

    final Application application;

    GcmRegistrationTask(Application application) {
        this.application = application;
    }

    protected Void doInBackground(Void... params) {
        try {
            application.gcmRegistrationId = application.gcmClient.register("YOUR_GCM_SENDER_ID");
            application.storeGcmRegistration();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
