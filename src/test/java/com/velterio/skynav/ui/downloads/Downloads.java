/*
 * Installs catalogue products for tests: it turns auto-update on for each id, sends the download
 * request Select Updates sends with the ids as selectedIds, then runs the service and waits for it
 * to stop.
 */
package com.velterio.skynav.ui.downloads;

import android.content.Intent;

import com.velterio.skynav.Application;
import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.TestHost;

import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;

/**
 * Installs products of the download stand-in's catalogue the way the app does once the user picked
 * them: auto-update turned on, and the download service run for them as Select Updates starts it.
 */
public final class Downloads {

	private Downloads() {
	}

	public static void install(int... downloadableIds) throws Exception {
		DownloadComponent downloads = new DownloadComponent();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int id : downloadableIds) {
			downloads.setAutoUpdate(id, true);
			ids.add(id);
		}
		Intent intent = new Intent("com.velterio.skynav.ui.downloads.DOWNLOAD_SERVICE");
		// Setting the package gives the action-only intent a target, which startService needs on
		// recent Android.
		intent.setPackage("com.velterio.skynav");
		intent.putIntegerArrayListExtra("selectedIds", ids);
		Application.getInstance().startService(intent);
		ServiceController<DownloadService> service = TestHost.startService(DownloadService.class);
		// The wait is a 20 s base plus 2 s per product, so two ids get 24 s; a service still
		// running after that throws IllegalStateException.
		if (!TestHost.untilStopped(service, 20000 + 2000 * ids.size())) {
			throw new IllegalStateException("The download service didn't finish");
		}
	}
}
