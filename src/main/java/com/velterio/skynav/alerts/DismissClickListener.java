/*
 * Handles a tap on the alert body by starting a dismissal with the flag false, which lets
 * onDismiss fire for an unexpired alert.
 */
package com.velterio.skynav.alerts;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    private final AlertManager manager;
    private final AlertManager.Alert alert;

    DismissClickListener(AlertManager manager, AlertManager.Alert alert) {
        this.manager = manager;
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        manager.dismissAlert(alert, false);
    }
}
