/*
 * Base of the store billing requests. A subclass builds a bundle with makeRequestBundle, sends it
 * with send, and returns a request id. runIfConnected stores any request with an id in
 * BillingService.requestsById, so the store's later answer can be matched back to it. A
 * RemoteException clears BillingService.marketService, so the next attempt binds again.
 */
package com.velterio.skynav.billing;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

/**
 * A request to the store's billing service. It runs at once when the service is bound; otherwise
 * it waits in BillingService's queue until the service connects.
 */
abstract class BillingRequest {

	final BillingService service;
	private final int startId;
	protected long requestId;

	BillingRequest(BillingService service, int startId) {
		this.service = service;
		this.startId = startId;
	}

	int getStartId() {
		return startId;
	}

	/**
	 * Runs the request now, or queues it and binds to the service.
	 * @return false when the request could neither run nor be queued
	 */
	boolean runRequest() {
		if (runIfConnected()) {
			return true;
		}
		if (service.bindMarketService()) {
			// Queued only after bindMarketService returns true; if binding fails, the request is
			// dropped and false tells the caller.
			BillingService.pendingRequests.add(this);
			return true;
		}
		return false;
	}

	boolean runIfConnected() {
		if (BillingService.marketService == null) {
			return false;
		}
		try {
			requestId = run();
			// Only non-negative ids are stored; a negative id means no later answer is matched to
			// this request.
			if (requestId >= 0) {
				BillingService.requestsById.put(requestId, this);
			}
			return true;
		} catch (RemoteException e) {
			Log.w("SkyNav", "Billing service error: " + e);
			// With the binding cleared, the next runRequest finds no service, rebinds and queues
			// its request.
			BillingService.marketService = null;
			return false;
		}
	}

	/**
	 * Sends the request.
	 * @return the request id the answer will carry, or Consts.invalidRequestId when none follows
	 */
	protected abstract long run() throws RemoteException;

	/**
	 * Does nothing by default; PurchaseRequest overrides it to pass the code on to
	 * ResponseHandler.
	 */
	void responseCodeReceived(ResponseCode responseCode) {
	}

	Bundle makeRequestBundle(String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", service.getPackageName());
		return request;
	}

	/**
	 * Sends the bundle and logs the answer's response code.
	 */
	Bundle send(Bundle request) throws RemoteException {
		Bundle response = BillingService.marketService.sendBillingRequest(request);
		// A reply without RESPONSE_CODE is logged as RESULT_ERROR.
		Log.i("SkyNav", request.getString("BILLING_REQUEST") + ": "
				+ ResponseCode.valueOf(response.getInt("RESPONSE_CODE", ResponseCode.RESULT_ERROR.ordinal())));
		return response;
	}
}
