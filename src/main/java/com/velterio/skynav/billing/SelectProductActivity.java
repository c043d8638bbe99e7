/*
 * Shows PRODUCT_NAMES as a list, and a tap looks up the same position in PRODUCT_IDS, so the two
 * arrays must keep the same length and order. onCreate creates its own BillingService and
 * registers a BillingObserver, and onDestroy undoes both. When another activity started this one
 * for a result, it returns the chosen id instead of buying.
 */
package com.velterio.skynav.billing;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velterio.skynav.BillingObserver;
import com.velterio.skynav.CustomTitleListActivity;

/**
 * The subscription renewal screen: lists the subscription products and asks the store's billing
 * service for the one picked. The outcome of the purchase comes back through BillingService.
 */
public class SelectProductActivity extends CustomTitleListActivity {
    static final String[] PRODUCT_IDS = { "subscription_1year" };
    static final String[] PRODUCT_NAMES = { "1 Year Subscription" };

    BillingService billingService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Renew Subscription");

        // Created with new rather than started by the system, so it needs this activity as its
        // base context before it can bind.
        billingService = new BillingService();
        billingService.attachToContext(this);
        // The store's answers to the purchases asked for here are told on this screen.
        ResponseHandler.register(new BillingObserver(this, new Handler()));

        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, PRODUCT_NAMES));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A screen that asked for a product (the old main menu, request 0) buys it itself.
        if (getCallingActivity() != null) {
            // Example: a tap on the first row returns productId subscription_1year to the caller.
            setResult(RESULT_OK, new Intent().putExtra("productId", PRODUCT_IDS[position]));
            finish();
            return;
        }
        // Only a false result or an exception from requestPurchase leads to the dialog below.
        boolean success = false;
        try {
            success = billingService.requestPurchase(PRODUCT_IDS[position]);
        } catch (Exception ex) {
            // Treated like a refused request.
        }
        // The dialog covers only a request that could not be sent; the purchase's own outcome
        // reaches the registered observer later.
        if (!success) {
            new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("An Error Occurred")
                .setMessage("An error occurred while communicating with the Play Store. Please contact "
                        + "support@company.example for assistance.\n\nWe apologize for the inconvenience.")
                .setNeutralButton("Close", null)
                .show();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the attach and register in onCreate. Without it the service would stay bound
        // and ResponseHandler would keep an observer built on a finished activity.
        super.onDestroy();
        billingService.unbindMarketService();
        ResponseHandler.unregister();
    }
}
