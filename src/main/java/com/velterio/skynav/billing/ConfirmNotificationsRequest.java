/*
 * Sends CONFIRM_NOTIFICATIONS with the notification ids and returns the REQUEST_ID from the reply,
 * or Consts.invalidRequestId when the reply has none. BillingRequest stores the request under that
 * id.
 */
package com.velterio.skynav.billing;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Tells the store that the purchase state changes with these notification ids were received.
 */
class ConfirmNotificationsRequest extends BillingRequest {

	final String[] notifyIds;

	ConfirmNotificationsRequest(BillingService service, int startId, String[] notifyIds) {
		super(service, startId);
		this.notifyIds = notifyIds;
	}

	@Override
	protected long run() throws RemoteException {
		Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
		request.putStringArray("NOTIFY_IDS", notifyIds);
		return send(request).getLong("REQUEST_ID", Consts.invalidRequestId);
	}
}
