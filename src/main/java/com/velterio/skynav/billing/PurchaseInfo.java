/*
 * Plain holder that PurchaseVerifier fills from one entry of the signed orders array.
 */
package com.velterio.skynav.billing;

/**
 * One order of the store's signed purchase data.
 */
class PurchaseInfo {
	String notificationId;
	PurchaseState purchaseState;
	String productId;
	String orderId;
	long purchaseTime;
	String developerPayload;
}
