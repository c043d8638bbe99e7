/*
 * On each Wi-Fi broadcast after registration, reads the name of the current Wi-Fi network and
 * compares it with the name ADSBDataManager holds. When they differ, it shuts the manager down and
 * starts it again with the same input source and recording flag, so the UDP worker follows the new
 * network.
 */
package com.velterio.skynav.adsb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velterio.skynav.Application;

/**
 * Restarts the receiver link when the Wi-Fi network changes, so that joining or leaving a
 * receiver's network starts or stops the UDP worker.
 */
class WifiStateReceiver extends BroadcastReceiver {

	final ADSBDataManager manager;

	WifiStateReceiver(ADSBDataManager manager) {
		this.manager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both actions are sticky: registering in init delivers the current state at once, which
		// would restart the link in a loop.
		if(isInitialStickyBroadcast())
			return;

		// Stays empty when there is no Wi-Fi service or no connection info, so the comparison
		// below then runs against the empty name.
		String ssid = "";
		WifiManager wifiManager = (WifiManager) Application.getInstance().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
		if(wifiInfo != null && wifiInfo.getSSID() != null) {
			ssid = wifiInfo.getSSID();
			// The platform reports an SSID that decodes as UTF-8 wrapped in double quotes;
			// stripping them makes "Hangar" with quotes compare equal to Hangar.
			if(ssid.startsWith("\"") && ssid.endsWith("\""))
				ssid = ssid.substring(1, ssid.length() - 1);
		}

		// Connectivity changes on other networks leave the Wi-Fi link as it is.
		if(ssid.equals(manager.ssid))
			return;

		Log.i("SkyNav", "Wi-Fi network changed");
		// Read before shutdown, so that init gets the same input source the decoder was using.
		boolean useGps = manager.decoder.getInputSource();
		manager.shutdown();
		manager.init(context, useGps, manager.recording);
	}

}
