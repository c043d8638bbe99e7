/*
 * Runs once an alert's fade-in has finished: forces the overlay to re-layout, then starts a fresh
 * ticker on the alert view and stores it so later calls can cancel it.
 */
package com.velterio.skynav.alerts;

class AlertLayoutRunnable implements Runnable {
    private final AlertManager manager;
    private final AlertManager.Alert alert;

    AlertLayoutRunnable(AlertManager manager, AlertManager.Alert alert) {
        this.manager = manager;
        this.alert = alert;
    }

    @Override
    public void run() {
        manager.overlayView.forceLayout();

        alert.ticker = new AlertManager.AlertTicker(alert);
        alert.view.post(alert.ticker);
    }
}
