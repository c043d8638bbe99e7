/*
 * Turns the store's billing callbacks into long toasts on the activity that registered this
 * observer. Each message is posted through the given Handler, so the toast is built on that
 * handler's thread whichever thread the callback arrived on.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.velterio.skynav.billing.ResponseCode;

/**
 * Tells the user, on the screen that registered it, how the store answered.
 */
public class BillingObserver {

	final Activity activity;
	final Handler handler;

	public BillingObserver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public void onRequestPurchaseResponse(String productId, ResponseCode responseCode) {
		// Only RESULT_OK reads as sent. Any other code is put in parentheses in the message, in
		// its string form.
		show(responseCode == ResponseCode.RESULT_OK ? "Purchase of " + productId + " sent"
				: "The purchase could not be made (" + responseCode + ")");
	}

	public void onVerificationFailed() {
		show("The purchase could not be verified. Please contact support.");
	}

	private void show(final String message) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
