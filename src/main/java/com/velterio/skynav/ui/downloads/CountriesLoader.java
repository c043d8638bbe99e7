/*
 * Fetches the country list on a background thread and posts CountriesListPopulator to the UI
 * thread to show it.
 */
package com.velterio.skynav.ui.downloads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.webservices.Country;

import java.util.ArrayList;

class CountriesLoader implements Runnable {
	final CountriesListFragment fragment;
	final ProgressDialog dialog;
	final Bundle bundle;
	
	CountriesLoader(CountriesListFragment fragment, ProgressDialog dialog, Bundle bundle){
		this.fragment = fragment;
		this.dialog = dialog;
		this.bundle = bundle;
	}
	
	@Override
	public void run() {
		DownloadComponent component = new DownloadComponent();
		// A fetch that throws leaves this empty list in place, so the populator shows no rows
		// instead of failing.
		fragment.items = new ArrayList<Country>();
		try {
			fragment.items = component.getCountries();
		} catch (Exception e) {
			Log.e("SkyNav",e.toString());
		}
		
		Activity activity = fragment.getActivity();
		// The fragment may have been detached while the fetch ran, and without an activity there
		// is no UI thread to post to.
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new CountriesListPopulator(this));
	}
}
