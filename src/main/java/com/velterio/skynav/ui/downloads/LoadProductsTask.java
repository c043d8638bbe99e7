/*
 * Loads the product list in the background. It fetches the auto-update set, then the products for
 * the fragment's country and product type, and posts both to ProductListPopulateTask on the UI
 * thread.
 */
package com.velterio.skynav.ui.downloads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.webservices.Downloadable;

import java.util.ArrayList;
import java.util.List;

class LoadProductsTask implements Runnable
{
	final ProductListFragment fragment;
	final ProgressDialog progressDialog;
	
	LoadProductsTask(ProductListFragment fragment, ProgressDialog dialog) {
		this.fragment = fragment;
		this.progressDialog = dialog;
	}
	
	public void run()
	{
		DownloadComponent comp = new DownloadComponent();
		// Empty lists are set first, so a fetch that throws below leaves an empty list rather than
		// null or the previous data.
		fragment.items = new ArrayList<Downloadable>();
		fragment.autoUpdateItems = new ArrayList<Downloadable>();
		
		// auto update items
		try {
			fragment.autoUpdateItems = comp.getAutoUpdateProducts(); 			
		}
		catch(Exception ex) {
			Log.e("SkyNav", ex.toString());
		}
		
		try {
			fragment.items = comp.getProducts(fragment.countryId, fragment.productTypeId); 
		}
		catch(Exception ex) {
			Log.e("SkyNav", ex.toString());
		}
		
		final List tmpAutoUpdate = fragment.autoUpdateItems;
		Activity activity = fragment.getActivity();
		// The fragment may have been detached while loading; with no activity, no UI update is
		// posted.
		if (activity != null) {
			activity.runOnUiThread(new ProductListPopulateTask(this, tmpAutoUpdate));
		}
	}
}
