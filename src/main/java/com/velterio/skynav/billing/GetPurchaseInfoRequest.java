/*
 * Sends GET_PURCHASE_INFORMATION with the notification ids and returns the store's REQUEST_ID, or
 * Consts.invalidRequestId when the reply has none.
 */
package com.velterio.skynav.billing;

import android.os.Bundle;
import android.os.RemoteException;

import com.velterio.skynav.BillingComponent;

/**
 * Asks the store for the purchase state changes with these notification ids, with a nonce from the
 * app's service that the signed answer must carry back.
 */
class GetPurchaseInfoRequest extends BillingRequest {

	final String[] notifyIds;

	GetPurchaseInfoRequest(BillingService service, int startId, String[] notifyIds) {
		super(service, startId);
		this.notifyIds = notifyIds;
	}

	@Override
	protected long run() throws RemoteException {
		Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
		// Each run makes a new nonce. PurchaseVerifier later accepts the signed data only when
		// BillingComponent verifies the nonce the data carries.
		request.putLong("NONCE", new BillingComponent().generateNonce());
		request.putStringArray("NOTIFY_IDS", notifyIds);
		return send(request).getLong("REQUEST_ID", Consts.invalidRequestId);
	}
}
