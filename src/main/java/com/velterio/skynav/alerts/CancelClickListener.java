/*
 * Handles the alert's cancel button by starting a dismissal with the flag true, which later keeps
 * onDismiss from being called.
 */
package com.velterio.skynav.alerts;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    private final AlertManager manager;
    private final AlertManager.Alert alert;

    CancelClickListener(AlertManager manager, AlertManager.Alert alert) {
        this.manager = manager;
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        manager.dismissAlert(alert, true);
    }
}
