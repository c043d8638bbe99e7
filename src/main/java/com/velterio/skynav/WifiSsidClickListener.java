/*
 * With no stored Bluetooth address, uses the connected Wi-Fi network's SSID as the ADS-B custom
 * SSID; otherwise sets the custom SSID to null. In either case it then resets the ADS-B data
 * manager with the stored adsbGps flag, which defaults to false, and refreshes the status text.
 */
package com.velterio.skynav;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.velterio.skynav.adsb.ADSBDataManager;

class WifiSsidClickListener implements Preference.OnPreferenceClickListener {
    final AdsbPreferencesActivity adsbActivity;

    WifiSsidClickListener(AdsbPreferencesActivity activity) {
        adsbActivity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        if (PreferenceManager.getDefaultSharedPreferences(adsbActivity).getString("adsbBTAddress", "").equals("")) {
            WifiManager wifiManager = (WifiManager) Application.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // With no Wi-Fi service or no SSID, the custom SSID is left unchanged, but the reset
            // still runs.
            if (wifiManager != null) {
                WifiInfo currentWifi = wifiManager.getConnectionInfo();
                if (currentWifi != null && currentWifi.getSSID() != null) {
                    ADSBDataManager.getInstance().setCustomSSID(adsbActivity, currentWifi.getSSID());
                }
            }
        }
        else {
            ADSBDataManager.getInstance().setCustomSSID(adsbActivity, null);
        }
        ADSBDataManager.getInstance().reset(
                adsbActivity,
                PreferenceManager.getDefaultSharedPreferences(adsbActivity).getBoolean("adsbGps", false));
        adsbActivity.setStatusMessage();
        return true;
    }
}
