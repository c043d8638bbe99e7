/*
 * Sends REQUEST_PURCHASE for one product id. On RESULT_OK with a checkout intent, it has
 * ResponseHandler start the checkout page and returns the store's request id. Otherwise it reports
 * the code at once and returns Consts.invalidRequestId.
 */
package com.velterio.skynav.billing;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * Asks the store to sell a product; its checkout page is started when the store offers one.
 */
class PurchaseRequest extends BillingRequest {

	final String productId;

	PurchaseRequest(BillingService service, String productId) {
		super(service, -1);
		this.productId = productId;
	}

	@Override
	protected long run() throws RemoteException {
		Bundle request = makeRequestBundle("REQUEST_PURCHASE");
		request.putString("ITEM_ID", productId);
		Bundle response = send(request);
		ResponseCode code = ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
		PendingIntent checkout = response.getParcelable("PURCHASE_INTENT");
		// A missing PURCHASE_INTENT is reported with the store's code even when that code is
		// RESULT_OK.
		if (code != ResponseCode.RESULT_OK || checkout == null) {
			ResponseHandler.responseCodeReceived(this, code);
			return Consts.invalidRequestId;
		}
		ResponseHandler.buyPageIntentResponse(service, checkout);
		return response.getLong("REQUEST_ID", Consts.invalidRequestId);
	}

	@Override
	void responseCodeReceived(ResponseCode responseCode) {
		ResponseHandler.responseCodeReceived(this, responseCode);
	}
}
