/*
 * Asks DownloadComponent whether updates are available and when the next update is due. The result
 * is then passed to UpdateStatusRunnable on the drawer's activity UI thread. If either call
 * throws, the exception is logged and the values still unset, false and null, are posted.
 */
package com.velterio.skynav.ui.map;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;

import com.velterio.skynav.DownloadComponent;

import org.joda.time.DateTime;

class UpdateCheckRunnable implements Runnable {

    final NavigationDrawer drawer;
    final TextView statusView;

    UpdateCheckRunnable(NavigationDrawer drawer_, TextView statusView_) {
        drawer = drawer_;
        statusView = statusView_;
    }

    @Override
    public void run() {
        boolean updateAvailable = false;

        DateTime nextUpdate = null;
        try
        {
            DownloadComponent dl = new DownloadComponent();
            updateAvailable = dl.areUpdatesAvailable();
            nextUpdate = dl.getNextUpdateDate();
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("SkyNav", e.toString());
        }

        // With no context, the result is dropped. Otherwise the context is cast to Activity, so a
        // drawer whose context is not an Activity would throw ClassCastException here.
        if(drawer.getContext() == null) {
            return;
        }

        ((Activity) drawer.getContext()).runOnUiThread(new UpdateStatusRunnable(this, updateAvailable, nextUpdate));

    }
}
