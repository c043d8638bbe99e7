/*
 * Sets the subscription expiry message on the loader's TextView; it is posted to the UI thread by
 * SubscriptionDateLoader.
 */
package com.velterio.skynav.ui.map;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;

class ExpiryTextUpdater implements Runnable {

    final SubscriptionDateLoader parent;
    final Date expiryDate;

    ExpiryTextUpdater(SubscriptionDateLoader parent, Date expiryDate) {
        this.parent = parent;
        this.expiryDate = expiryDate;
    }

    public void run() {
        // daysBetween counts whole days, so a date 30 hours ahead gives 1 and one earlier today
        // gives 0; that is why the past-date check comes first.
        int days = Days.daysBetween(new DateTime(), new DateTime(expiryDate)).getDays();
        if (expiryDate.before(new Date())) {
            parent.textView.setText("*** Subscription Expired ***");
            parent.textView.setTextColor(0xFFFF0000);
        } else if (days == 0) {
            parent.textView.setText("Subscription expires today");
            parent.textView.setTextColor(0xFFFF0000);
        } else if (days <= 31) {
            parent.textView.setText("Subscription expires in " + days + " days");
        } else {
            parent.textView.setText("Subscription expires " + new SimpleDateFormat("MMM dd yyyy", Locale.US)
                    .format(expiryDate));
        }
    }
}
