/*
 * Static relay between the billing requests and the one screen at a time that registers a
 * BillingObserver. register replaces any earlier observer and unregister clears it. The methods
 * that read the observer are synchronized on the class, so the observer can't be swapped while one
 * of them is telling it.
 */
package com.velterio.skynav.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.velterio.skynav.BillingObserver;

/**
 * Where the billing requests report the store's answers; the screen that registered an observer
 * tells the user.
 */
public class ResponseHandler {

	private static BillingObserver observer;

	public static synchronized void register(BillingObserver billingObserver) {
		observer = billingObserver;
	}

	public static synchronized void unregister() {
		observer = null;
	}

	static void checkBillingSupportedResponse(boolean supported) {
		Log.i("SkyNav", "In-app billing supported: " + supported);
	}

	/**
	 * Starts the store's checkout page.
	 */
	static void buyPageIntentResponse(Context context, PendingIntent checkout) {
		try {
			// A failure to start the page is logged and otherwise dropped; neither the caller nor
			// the observer is told.
			context.startIntentSender(checkout.getIntentSender(), null, 0, 0, 0);
		} catch (Exception e) {
			Log.e("SkyNav", "Error starting the checkout page: " + e);
		}
	}

	static synchronized void responseCodeReceived(PurchaseRequest request, ResponseCode responseCode) {
		Log.i("SkyNav", "Purchase of " + request.productId + ": " + responseCode);
		// With no observer registered, the answer is only logged.
		if (observer != null) {
			observer.onRequestPurchaseResponse(request.productId, responseCode);
		}
	}

	static synchronized void purchaseVerificationFailed() {
		Log.w("SkyNav", "The purchase could not be verified");
		if (observer != null) {
			observer.onVerificationFailed();
		}
	}
}
