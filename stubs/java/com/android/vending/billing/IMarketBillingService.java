/*
 * Stand-in for the old Market in-app billing service interface (AIDL; the service no longer exists
 * and no registry serves it). Stub.asInterface hands back a local service that answers as a store
 * would for an account that has bought nothing: billing is supported, every purchase request is
 * refused with "billing unavailable", and there are no purchases to report.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IMarketBillingService {

	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {

		static final int RESULT_OK = 0;
		static final int RESULT_BILLING_UNAVAILABLE = 3;

		public static IMarketBillingService asInterface(IBinder obj) {
			return new Stub() {
				private long nextRequestId = 1;

				@Override
				public Bundle sendBillingRequest(Bundle request) {
					Bundle response = new Bundle();
					String method = request.getString("BILLING_REQUEST");
					if ("CHECK_BILLING_SUPPORTED".equals(method)) {
						response.putInt("RESPONSE_CODE", RESULT_OK);
					} else if ("REQUEST_PURCHASE".equals(method)) {
						response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
					} else {
						response.putInt("RESPONSE_CODE", RESULT_OK);
						response.putLong("REQUEST_ID", nextRequestId++);
					}
					return response;
				}
			};
		}
	}
}
