/*
 * Passes the navigation drawer's renew-subscription request to the map activity as
 * renewSubscription(false).
 */
package com.velterio.skynav.ui.map;

class RenewSubscriptionListener implements NavigationDrawer.OnRenewSubscriptionListener {
    final MapActivity activity;
    RenewSubscriptionListener(MapActivity activity) { this.activity = activity; }
    public void onRenewSubscriptionRequest() { activity.renewSubscription(false); }
}
