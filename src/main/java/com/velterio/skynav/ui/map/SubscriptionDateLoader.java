/*
 * Fetches the subscription expiry date and passes it to ExpiryTextUpdater on the UI thread of the
 * drawer's Activity.
 */
package com.velterio.skynav.ui.map;

import android.app.Activity;
import android.widget.TextView;

import com.velterio.skynav.UserComponent;

import java.util.Date;

class SubscriptionDateLoader implements Runnable {

    final NavigationDrawer drawer;
    final TextView textView;

    SubscriptionDateLoader(NavigationDrawer drawer, TextView textView) {
        this.drawer = drawer;
        this.textView = textView;
    }

    public void run() {
        final UserComponent userComponent = new UserComponent();
        final Date expiryDate = userComponent.getSubscriptionExpiryDate(false);
        // Without a context there is no Activity to post to, so the result is dropped; otherwise
        // the context must be an Activity for the cast.
        if (drawer.getContext() == null) {
            return;
        }
        ((Activity) drawer.getContext()).runOnUiThread(new ExpiryTextUpdater(this, expiryDate));
    }
}
