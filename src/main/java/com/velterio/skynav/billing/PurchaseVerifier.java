/*
 * Turns the store's signed JSON into PurchaseInfo objects, but only after BillingComponent accepts
 * first the signature and then the nonce inside the data. Every refusal or read failure gives null
 * rather than a partial list.
 */
package com.velterio.skynav.billing;

import android.util.Log;

import com.velterio.skynav.BillingComponent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Checks the store's signed purchase data with the app's service (the signature, then the nonce)
 * and reads its orders.
 */
class PurchaseVerifier {

	/**
	 * @return the orders, or null when the signature or the nonce is refused or the data can't be read
	 */
	static ArrayList<PurchaseInfo> verifyPurchase(String signedData, String signature) {
		if (signedData == null) {
			return null;
		}
		BillingComponent billing = new BillingComponent();
		if (!billing.verifyPurchase(signedData, signature)) {
			Log.w("SkyNav", "Purchase signature refused");
			return null;
		}
		try {
			JSONObject data = new JSONObject(signedData);
			// A missing nonce reads as 0 and is then judged by verifyNonce like any other value.
			long nonce = data.optLong("nonce");
			if (!billing.verifyNonce(nonce)) {
				Log.w("SkyNav", "Purchase nonce refused");
				return null;
			}
			// Removed only once it has been accepted; a refused nonce is left with
			// BillingComponent.
			billing.removeNonce(nonce);
			ArrayList<PurchaseInfo> purchases = new ArrayList<PurchaseInfo>();
			JSONArray orders = data.optJSONArray("orders");
			// A missing orders array gives an empty list, not null.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				PurchaseInfo info = new PurchaseInfo();
				// notificationId may be absent and stays null, and orderId defaults to empty.
				// purchaseState, productId and purchaseTime are required: a missing one throws,
				// and the catch below then returns null for the whole batch.
				info.notificationId = order.has("notificationId") ? order.getString("notificationId") : null;
				info.purchaseState = PurchaseState.valueOf(order.getInt("purchaseState"));
				info.productId = order.getString("productId");
				info.orderId = order.optString("orderId", "");
				info.purchaseTime = order.getLong("purchaseTime");
				info.developerPayload = order.optString("developerPayload", null);
				purchases.add(info);
			}
			return purchases;
		} catch (Exception e) {
			Log.e("SkyNav", "Error reading the purchase data: " + e);
			return null;
		}
	}
}
