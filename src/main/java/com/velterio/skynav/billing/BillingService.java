package com.velterio.skynav.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Binds to the Android Market billing service and dispatches billing
 * requests and the intents sent back by the Market.
 */
public class BillingService extends Service implements ServiceConnection {
    // The Android Market Billing service.
    static IMarketBillingService marketService;
    
    // a queue of requests that are pending when the Android Market Billing
    // service has not been connected yet
    static LinkedList<BillingRequest> pendingRequests =
        new LinkedList<BillingRequest>();
    
    // A map of request id to the request that generated it.
    static HashMap<Long, BillingRequest> requestsById =
    	new HashMap<Long, BillingRequest>();

    /**
     * Binds to the Android Market billing service.
     * @return true if the bind request was accepted; false otherwise
     */
    final boolean bindMarketService() {
    	// bindService can throw SecurityException. That case is logged and returns false, the same
    	// as a refused bind.
    	try
    	{        
	        // Bind to the service.
	        // Since Android 5 a service intent must name its package.
	        if (bindService(new Intent(new String(
	        		"com.android.vending.billing.MarketBillingService.BIND")).setPackage("com.android.vending"),
                this,                           // ServiceConnection.
                Context.BIND_AUTO_CREATE)) {
	            return true;
	        } else {
	            Log.e("SkyNav", "Could not bind to service.");
	            return false;
	        }
				
	    } catch (SecurityException e) {
	    	Log.e("SkyNav", "Security exception: " + e);
	    }
        
    	return false;
    }
    
    /**
     * Attaches the passed in Context as the base context of this service.
     */
    public final void attachToContext(Context c) {
    	// Needed because instances are created with new. Without a base context, bindService and
    	// unbindService cannot run.
    	attachBaseContext(c);
    }

    /**
     * Sends a request to check whether in-app billing is supported.
     */
    public final boolean checkBillingSupported() {
        return new CheckBillingSupportedRequest(this).runRequest();
    }

    /**
     * Requests that the given item be offered to the user for purchase.
     * @param productId an identifier for the item being offered for purchase
     */
    public final boolean requestPurchase(String productId) {
    	return new PurchaseRequest(this, productId).runRequest();
    }
    
    /**
     * unbindService throws IllegalArgumentException when nothing is bound. Swallowing it lets
     * callers unbind without tracking the bind state.
     */
    public final void unbindMarketService() {
        try {
        	unbindService(this);
        } catch (IllegalArgumentException e) {
        	// the service was not bound
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        // Clients cannot bind to this service.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Intents with any other action are ignored.
        String action = intent.getAction();
        if ("com.velterio.skynav.billing.CONFIRM_NOTIFICATION".equals(action)) {
            String[] notifyIds = intent.getStringArrayExtra("notification_id");
            confirmNotifications(startId, notifyIds);
        } else if ("com.velterio.skynav.billing.GET_PURCHASE_INFORMATION".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            getPurchaseInformation(startId, new String[] { notifyId });
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            purchaseStateChanged(startId, signedData, signature);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // A missing request_id becomes -1, the same value as Consts.invalidRequestId. A
            // missing response_code becomes RESULT_ERROR.
            long requestId = intent.getLongExtra("request_id", -1L);
            int responseCodeIndex = intent.getIntExtra("response_code",
                    ResponseCode.RESULT_ERROR.ordinal());
            checkResponseCode(requestId, responseCodeIndex);
        }
    }

    /**
     * Passes a response code received from Android Market to the request
     * that was made with the given id and forgets that request.
     * @param requestId the id of the request
     * @param responseCodeIndex the ordinal of the {@link ResponseCode}
     */
    private void checkResponseCode(long requestId, int responseCodeIndex) {
        BillingRequest request = requestsById.get(requestId);
        // An out-of-range ordinal becomes RESULT_ERROR.
        ResponseCode responseCode = ResponseCode.valueOf(responseCodeIndex);
        if (request != null) {
        	request.responseCodeReceived(responseCode);
        }
        // The id is removed even when no request matched, so each id is answered at most once.
        requestsById.remove(requestId);
    }

    /**
     * Updates the state of a purchased item as specified in the signed data.
     * @param startId the ID of this request
     * @param signedData signed JSON data that contains the purchase state of
     *     one or more items
     * @param signature the signature for signedData
     */
    private void purchaseStateChanged(int startId, String signedData, String signature) {
    	ArrayList<PurchaseInfo> purchases =
            PurchaseVerifier.verifyPurchase(signedData, signature);
        
        // A null result is handled as a failed verification, and no notification is confirmed.
        if (purchases == null) {
        	ResponseHandler.purchaseVerificationFailed();
        } else {
        	List<String> notifyIds = new ArrayList<String>();
        	
        	for (PurchaseInfo purchase : purchases) {
        		// Only purchases that carry a notification id are confirmed. A PURCHASED record
        		// without one is still saved.
        		if (purchase.notificationId != null) {
        			notifyIds.add(purchase.notificationId);
        		}
        		
        		// for each purchase record, save it if it is 'PURCHASED'
        		final PurchaseState state = purchase.purchaseState;
        		final String orderId = purchase.orderId;
        		final long purchaseTime = purchase.purchaseTime;
        		final String developerPayload = purchase.developerPayload;
        		
        		// CANCELED and REFUNDED records are not saved, but their notification ids are
        		// still confirmed.
        		if (state == PurchaseState.PURCHASED) {
        			// Each saved purchase gets its own thread, so saves run in no fixed order.
        			Runnable task = new SavePurchaseTask(
        					state, orderId, purchaseTime, developerPayload);
                	Thread thread = new Thread(task);
                	thread.start();
        		}
        	}
        	
        	// When no purchase carried an id, no confirmation request is sent.
        	if (!notifyIds.isEmpty()) {
        		String[] notifyIdArray = new String[notifyIds.size()];
            	notifyIds.toArray(notifyIdArray);
            	
            	new ConfirmNotificationsRequest(this, startId, notifyIdArray).runRequest();
            }
        }
    }

    /**
     * Confirms receipt of a purchase state change.  Each {@code notifyId} is
     * an opaque identifier that came from the server.  This method sends those
     * identifiers back to Android Market.
     * @param startId an identifier for the invocation instance of this service
     * @param notifyIds identifiers that came from the server for which there
     *     are purchase state changes to report to the client
     */
    private void confirmNotifications(int startId, String[] notifyIds) {
    	new ConfirmNotificationsRequest(this, startId, notifyIds).runRequest();
    }

    /**
     * Gets the purchase information for the given notification IDs.
     * @param startId an identifier for the invocation instance of this service
     * @param notifyIds a list of opaque identifiers associated with purchase
     *     state changes
     */
    private void getPurchaseInformation(int startId, String[] notifyIds) {
        new GetPurchaseInfoRequest(this, startId, notifyIds).runRequest();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Once connected, queued requests are run in FIFO order.
        marketService = IMarketBillingService.Stub.asInterface(service);
        int maxStartId = -1;
        
        // Process all pending requests.
        while (true) {
            BillingRequest pendingRequest = pendingRequests.peek();
            if (pendingRequest == null) {
                // Stop the service. Since the pending request queue is
                // now empty, the maximum service id has processed all
                // of its requests.
                if (maxStartId >= 0) {
                	// By platform rules, stopSelf(int) stops the service only if maxStartId is
                	// still the most recent start id. A newer start keeps it running.
                	stopSelf(maxStartId);
                }
                return;
            }

            // A request is removed only after it has run. A request that could not run stays at
            // the head of the queue, and the loop exits to rebind.
            if (pendingRequest.runIfConnected()) {
            	pendingRequests.remove();
            	
            	// Keep track of the maximum invocation ID that we're
            	// dealing with, so the service can be stopped for it
            	// once the request queue has been processed.
                if (maxStartId < pendingRequest.getStartId()) {
                	// Tracks the highest start id among the requests run in this pass.
                	maxStartId = pendingRequest.getStartId();
                }
            } else {
            	break;
            }
        }
        
        // A request could not be run; bind to the service again.
        bindMarketService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    	Log.w("SkyNav", "Billing service disconnected");
        // Set again the next time onServiceConnected is called.
        marketService = null;
    }
}
