/*
 * Runnable that writes the approach-plate subscription state into the "approachPlates" preference
 * summary. It shows an expired message for a past date and the expiry date otherwise.
 */
package com.velterio.skynav;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class SubscriptionExpiryUpdater implements Runnable {

    final ChartDataPreferencesActivity.PreferenceScreenHolder screen;

    final Date expiry;

    SubscriptionExpiryUpdater(ChartDataPreferencesActivity.PreferenceScreenHolder screen, Date expiry) {
        this.screen = screen;
        this.expiry = expiry;
    }

    @Override
    public void run() {
        // The pattern gives year, short month name and day. Locale.US keeps the month name in
        // English.
        screen.activity.findPreference("approachPlates").setSummary(expiry.before(new Date()) ? "Subscription has expired" : "Your subscription expires on " + new SimpleDateFormat("yyyy-MMM-dd", Locale.US).format(expiry));
    }

}
