package com.velterio.skynav.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

/**
 * Where the billing requests report the store's answers.
 */
public class ResponseHandler {

	static void checkBillingSupportedResponse(boolean supported) {
		Log.i("SkyNav", "In-app billing supported: " + supported);
	}

	/**
	 * Starts the store's checkout page.
	 */
	static void buyPageIntentResponse(Context context, PendingIntent checkout) {
		try {
			context.startIntentSender(checkout.getIntentSender(), null, 0, 0, 0);
		} catch (Exception e) {
			Log.e("SkyNav", "Error starting the checkout page: " + e);
		}
	}

	static void responseCodeReceived(PurchaseRequest request, ResponseCode responseCode) {
		Log.i("SkyNav", "Purchase of " + request.productId + ": " + responseCode);
	}

	static void purchaseVerificationFailed() {
		Log.w("SkyNav", "The purchase could not be verified");
	}
}
