/*
 * Drives the in-app purchase path: the product list asks the store for a purchase, and a
 * purchase-state broadcast handed straight to BillingService is verified through AccountService
 * before the trial is lifted. The first test expects the store to refuse, so the trial stays
 * expired. The other two build signed purchase data around a nonce from BillingComponent and
 * differ only in the order ID. The outcome therefore turns on whether that order was recorded as
 * sold to the account.
 */
package com.velterio.skynav.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.velterio.skynav.Application;
import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.BillingComponent;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.UserComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import standin.AccountService;

/**
 * The renew screen asks the store, which sells nothing here; a purchase the test makes for the store
 * goes through the app's verification to its service and unlocks the account.
 */
@RunWith(AppTestRunner.class)
public class PurchaseTest {

	@Test
	public void theStoreSellsNothing() throws Exception {
		TestHost.signedIn(false);
		SelectProductActivity screen = Robolectric.buildActivity(SelectProductActivity.class).setup().get();
		ListView products = screen.getListView();
		// Tapping the first product starts a purchase; the refusal arrives later, hence the settle
		// before the toast is read.
		Shadows.shadowOf(products).performItemClick(0);
		TestHost.settle(500);
		assertEquals("The purchase could not be made (RESULT_BILLING_UNAVAILABLE)", ShadowToast.getTextOfLatestToast());
		assertTrue(new UserComponent().trialExpired());
	}

	/**
	 * The store has sold order-1 to the account; its broadcast tells the app of a purchase of the
	 * given order. Whether the account's trial is still over after the app has verified it.
	 */
	private static boolean expiredAfterBuying(String order) throws Exception {
		Application app = TestHost.signedIn(false);
		AccountService.recordStorePurchase(AccountService.EMAIL, "order-1");
		// The signed data carries a nonce from BillingComponent and one order whose ID is the only
		// part that varies between the tests.
		String signed = "{\"nonce\":" + new BillingComponent().generateNonce() + ",\"orders\":[{\"notificationId\":\"n-1\","
				+ "\"orderId\":\"" + order + "\",\"productId\":\"subscription_1year\",\"purchaseState\":0,\"purchaseTime\":1}]}";
		BillingService service = new BillingService();
		// The service is attached to the app by hand and onStart is called directly with start ID
		// 1, so the broadcast is handled without the system starting the service.
		service.attachToContext(app);
		service.onStart(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", signed).putExtra("inapp_signature", "signed by the store"), 1);
		// 1500 ms of settling lets verification and the account update complete before the trial
		// state is read.
		TestHost.settle(1500);
		return new UserComponent().trialExpired();
	}

	@Test
	public void aVerifiedPurchaseUnlocksTheAccount() throws Exception {
		assertFalse(expiredAfterBuying("order-1"));
	}

	@Test
	public void anUnsoldOrderIsRefused() throws Exception {
		assertTrue(expiredAfterBuying("order-2"));
	}
}
