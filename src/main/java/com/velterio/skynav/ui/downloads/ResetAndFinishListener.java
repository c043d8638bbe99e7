/*
 * Dialog button handler that clears the installing and downloading flags on every item in the
 * activity's four lists, then finishes the activity.
 */
package com.velterio.skynav.ui.downloads;

import android.content.DialogInterface;

import com.velterio.skynav.webservices.DownloadInfo;

//  Clear flags in activity items, then finish activity.

class ResetAndFinishListener implements DialogInterface.OnClickListener {
    final MyDownloadsActivity2 activity;

    ResetAndFinishListener(MyDownloadsActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Only the in-memory items change and no adapter is notified; the activity finishes
        // straight after the loops.
        for (DownloadInfo download : activity.sectionalDownloads) {
            download.IsInstalling = false;
            download.IsDownloading = false;
        }
        for (DownloadInfo download : activity.tacDownloads) {
            download.IsInstalling = false;
            download.IsDownloading = false;
        }
        for (DownloadInfo download : activity.ifrDownloads) {
            download.IsInstalling = false;
            download.IsDownloading = false;
        }
        for (DownloadInfo download : activity.dbDownloads) {
            download.IsInstalling = false;
            download.IsDownloading = false;
        }
        activity.finish();
    }
}
