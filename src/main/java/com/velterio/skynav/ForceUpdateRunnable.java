/*
 * Forces immediate TFR and weather refreshes. Each setting is read from the default shared
 * preferences with "1" as its default. A stored "2" skips that manager's forced update, and any
 * other value runs it.
 */
package com.velterio.skynav;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velterio.skynav.tfr.TfrUpdateManager;
import com.velterio.skynav.wx.WxUpdateManager;

class ForceUpdateRunnable implements Runnable {

    final Application application;

    ForceUpdateRunnable(Application application) {
        this.application = application;
    }

    @Override
    public void run() {
        // Force TFR Update
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        if (!preferences.getString("updateTFRs", "1").equals("2"))
            TfrUpdateManager.getInstance().forceUpdate();

        // Force METAR Update
        if (!preferences.getString("updateMetars", "1").equals("2"))
            WxUpdateManager.getInstance().forceUpdate();
    }

}
