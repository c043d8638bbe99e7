/*
 * Wraps the AutopilotManager init call, with the application as its context, in a Runnable so the
 * caller can choose the thread or time it runs on.
 */
package com.velterio.skynav;

import com.velterio.skynav.autopilot.AutopilotManager;

class AutopilotInitRunnable implements Runnable {

    final Application application;

    AutopilotInitRunnable(Application application) {
        this.application = application;
    }

    @Override
    public void run() {
        // Initialize the autopilot manager
        AutopilotManager.getInstance().init(application);
    }

}
