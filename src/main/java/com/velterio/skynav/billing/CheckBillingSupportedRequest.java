/*
 * Sends CHECK_BILLING_SUPPORTED and tells ResponseHandler whether the code was RESULT_OK. The
 * answer is in the reply itself, so run returns Consts.invalidRequestId and nothing waits for a
 * later answer.
 */
package com.velterio.skynav.billing;

import android.os.RemoteException;

/**
 * Asks whether the store supports in-app billing; ResponseHandler is told the answer.
 */
class CheckBillingSupportedRequest extends BillingRequest {

	CheckBillingSupportedRequest(BillingService service) {
		super(service, -1);
	}

	@Override
	protected long run() throws RemoteException {
		int code = send(makeRequestBundle("CHECK_BILLING_SUPPORTED")).getInt("RESPONSE_CODE");
		ResponseHandler.checkBillingSupportedResponse(ResponseCode.valueOf(code) == ResponseCode.RESULT_OK);
		return Consts.invalidRequestId;
	}
}
