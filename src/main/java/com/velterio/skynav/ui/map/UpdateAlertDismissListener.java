/*
 * Handles a data update alert. Dismissing it opens the update selection screen, but only while the
 * device has a network connection; expiry does nothing.
 */
package com.velterio.skynav.ui.map;

import android.content.Intent;

import com.velterio.skynav.Application;
import com.velterio.skynav.alerts.AlertManager;
import com.velterio.skynav.ui.downloads.SelectUpdatesActivity;

class UpdateAlertDismissListener implements AlertManager.OnDismissListener {
    final DataUpdateAlertListener host;
    UpdateAlertDismissListener(DataUpdateAlertListener host) { this.host = host; }
    public void onDismiss(AlertManager.Alert alert) {
        // Go to update setup activity if connected to a network
        if (Application.getInstance().isNetworkConnected()) {
            Intent intent = new Intent(host.activity, SelectUpdatesActivity.class);
            host.activity.startActivity(intent);
        }
    }
    public void onExpire(AlertManager.Alert alert) { }
}
