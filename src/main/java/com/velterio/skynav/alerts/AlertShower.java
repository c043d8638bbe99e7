/*
 * Posted by addAlert so that showing a new alert runs later on the overlay's thread rather than
 * inside the caller.
 */
package com.velterio.skynav.alerts;

class AlertShower implements Runnable {
    private final AlertManager manager;
    private final AlertManager.Alert alert;

    AlertShower(AlertManager manager, AlertManager.Alert alert) {
        this.manager = manager;
        this.alert = alert;
    }

    @Override
    public void run() {
        manager.showAlert(alert);
    }
}
