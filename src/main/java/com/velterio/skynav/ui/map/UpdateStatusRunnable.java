/*
 * Applies the result of an update check to a status text view, and when updates exist also
 * notifies the drawer's updatesAvailableListener. It holds the check's outcome and the data expiry
 * date so that both can be applied together in one later run().
 */
package com.velterio.skynav.ui.map;

import android.graphics.Color;

import java.util.Locale;

import org.joda.time.DateTime;

class UpdateStatusRunnable implements Runnable {
    final UpdateCheckRunnable updatesViewHolder;
    final boolean updatesAvailable;
    final DateTime validUntil;

    UpdateStatusRunnable(UpdateCheckRunnable updatesViewHolder, boolean updatesAvailable, DateTime validUntil) {
        this.updatesViewHolder = updatesViewHolder;
        this.updatesAvailable = updatesAvailable;
        this.validUntil = validUntil;
    }

    public void run() {
        if (updatesAvailable) {
            updatesViewHolder.statusView.setText("Updates Available");
            updatesViewHolder.statusView.setTextColor(Color.RED);
            // drawer.updatesAvailableListener is called without a null check, so it must be set
            // before this runs with updatesAvailable true.
            updatesViewHolder.drawer.updatesAvailableListener.onUpdatesAvailable();
        } else {
            updatesViewHolder.statusView.setText("No Updates Available");
            // This second setText replaces the first: a non-null validUntil is shown with pattern
            // MMM dd yyyy in US locale, otherwise the up-to-date message appears.
            updatesViewHolder.statusView.setText(validUntil != null ? "Data valid until " + validUntil.toString("MMM dd yyyy", Locale.US) : "Your files are up to date");
        }
    }
}
