/*
 * When the navigation drawer reports data updates, it shows an update alert through the shared
 * AlertManager and attaches UpdateAlertDismissListener to handle its dismissal.
 */
package com.velterio.skynav.ui.map;

import com.velterio.skynav.alerts.AlertManager;

class DataUpdateAlertListener implements NavigationDrawer.OnUpdatesAvailableListener {

    final MapActivity activity;

    DataUpdateAlertListener(MapActivity activity) {
        this.activity = activity;
    }

    public void onUpdatesAvailable() {
        AlertManager.getInstance().addAlert("Data Updates Available", "Tap to download updates", 5000L)
                .setOnDismissListener(new UpdateAlertDismissListener(this));
    }
}
