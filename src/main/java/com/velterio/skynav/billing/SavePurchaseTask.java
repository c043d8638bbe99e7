/*
 * Logs the purchase, then asks a new UserComponent for the unlock state and the subscription
 * expiry, passing true to each. Their return values are ignored, so the calls are made for their
 * effect. The state, order id, time and payload are only logged.
 */
package com.velterio.skynav.billing;

import android.util.Log;

import com.velterio.skynav.UserComponent;

/**
 * After a verified purchase, fetches the account's new unlock state and subscription expiry from
 * the app's service, so that the cached licence state follows the purchase.
 */
class SavePurchaseTask implements Runnable {

	final PurchaseState state;
	final String orderId;
	final long purchaseTime;
	final String developerPayload;

	SavePurchaseTask(PurchaseState state, String orderId, long purchaseTime, String developerPayload) {
		this.state = state;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
	}

	@Override
	public void run() {
		Log.i("SkyNav", "Purchase " + orderId + " " + state + " at " + purchaseTime);
		UserComponent user = new UserComponent();
		user.isUnlocked(true);
		user.getSubscriptionExpiryDate(true);
	}
}
