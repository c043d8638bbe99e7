/*
 * Loads the product types for the fragment's country on a background thread, stores them in the
 * fragment and posts ProductTypesUiUpdater to show them.
 */
package com.velterio.skynav.ui.downloads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.webservices.ProductType;

import java.util.ArrayList;

class ProductTypesLoader implements Runnable {
	final ProductTypesFragment fragment;
	final ProgressDialog dialog;
	
	ProductTypesLoader(ProductTypesFragment fragment, ProgressDialog dialog){
		this.fragment = fragment;
		this.dialog = dialog;
	}
	
	@Override
	public void run() {
		DownloadComponent component = new DownloadComponent();
		// This empty list stays in place if the fetch throws, so the updater then shows no rows.
		fragment.items = new ArrayList<ProductType>();

		try {
			fragment.items = component.getProductTypes(fragment.countryId);
		} catch (Exception e) {
			Log.e("SkyNav",e.toString());
		}
		
		Activity activity = fragment.getActivity();
		// A detached fragment has no activity, so there is no UI thread to post the update to.
		if (activity != null) {
			activity.runOnUiThread(new ProductTypesUiUpdater(this));
		}
	}
}
