/*
 * On a background thread, fetches the user's available downloads and sorts them into the
 * activity's four lists by product type. It then posts the activity's update runnable to the UI
 * thread.
 */
package com.velterio.skynav.ui.downloads;

import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.webservices.DownloadInfo;

import java.util.ArrayList;

class DownloadsLoader implements Runnable {
    final MyDownloadsActivity2 activity;

    DownloadsLoader(MyDownloadsActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        Application application = ((Application) activity.getApplication());
        DownloadComponent component = new DownloadComponent();

        try {

            ArrayList<DownloadInfo> downloads = component.getAvailableDownloads(application.uid, application.password);

            // Sort the downloads into their lists by product type
            for (DownloadInfo download : downloads)
            {
                // Types 1, 2, 7 and 8 all go to the IFR list, 3 to sectionals, 4 to TACs and 6 to
                // the database list; any other type is dropped.
                if (download.ProductTypeID == 2 || download.ProductTypeID == 1 || download.ProductTypeID == 7 || download.ProductTypeID == 8)
                    activity.ifrDownloads.add(download);
                else if (download.ProductTypeID == 3)
                    activity.sectionalDownloads.add(download);
                else if (download.ProductTypeID == 4) {
                    activity.tacDownloads.add(download);
                } else if (download.ProductTypeID == 6) {
                    activity.dbDownloads.add(download);
                }
            }
        } catch (Exception e) {
            // After a failure the lists keep whatever was added before it, and the UI update below
            // is still posted.
            Log.e("SkyNav", e.toString());
        }

        // The lists are filled on this thread and posted to the UI thread only after sorting
        // finishes.
        activity.runOnUiThread(activity.updateRunnable);
    }
}
