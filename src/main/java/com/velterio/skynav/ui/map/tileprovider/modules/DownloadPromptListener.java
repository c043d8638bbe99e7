/*
 * Reacts to an alert being dismissed by opening the downloads activity, or by showing a long toast
 * instead when the application reports no network connection.
 */
package com.velterio.skynav.ui.map.tileprovider.modules;

import android.content.Intent;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.alerts.AlertManager;
import com.velterio.skynav.ui.downloads.MyDownloadsActivity3;

// Opens the downloads screen when the "internet required" alert is tapped
class DownloadPromptListener implements AlertManager.OnDismissListener {
	final SeamlessTileProvider.SeamlessTileLoader loader;

	DownloadPromptListener(SeamlessTileProvider.SeamlessTileLoader loader) {
		this.loader = loader;
	}

	@Override
	public void onDismiss(AlertManager.Alert alert) {
		if (!Application.getInstance().isNetworkConnected()) {
			Toast.makeText(Application.getInstance(), "A WiFi or mobile internet connection is required.", Toast.LENGTH_LONG).show();
			return;
		}

		Intent i = new Intent(Application.getInstance(), MyDownloadsActivity3.class);
		// The activity is started from the application context rather than from an activity, which
		// requires FLAG_ACTIVITY_NEW_TASK.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Application.getInstance().startActivity(i);
	}

	@Override
	public void onExpire(AlertManager.Alert alert) {

	}

}
