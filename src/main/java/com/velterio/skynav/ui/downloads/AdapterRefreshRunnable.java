/*
 * Runs after the download lists are loaded: it closes the loading dialog, then gives each of the
 * four list views a new adapter over its matching download collection, all using the same simple
 * row layout. It then points every list at the activity's one shared item click listener.
 */
package com.velterio.skynav.ui.downloads;

import com.velterio.skynav.R;

class AdapterRefreshRunnable implements Runnable {
    final MyDownloadsActivity2 activity;

    AdapterRefreshRunnable(MyDownloadsActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Any exception from dismissing the dialog is only printed, so the lists below still get
        // their adapters.
        try {
            activity.progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each adapter is an inner-class instance bound to the activity and reads the collection
        // that the loader filled before this ran.
        activity.sectionalList.setAdapter(activity.new DownloadInfoListAdapter(activity, R.layout.download_info_simple, activity.sectionalDownloads));
        activity.tacList.setAdapter(activity.new DownloadInfoListAdapter(activity, R.layout.download_info_simple, activity.tacDownloads));
        activity.dbList.setAdapter(activity.new DownloadInfoListAdapter(activity, R.layout.download_info_simple, activity.dbDownloads));
        activity.ifrList.setAdapter(activity.new DownloadInfoListAdapter(activity, R.layout.download_info_simple, activity.ifrDownloads));

        activity.dbList.setOnItemClickListener(activity.itemClickListener);
        activity.tacList.setOnItemClickListener(activity.itemClickListener);
        activity.sectionalList.setOnItemClickListener(activity.itemClickListener);
        activity.ifrList.setOnItemClickListener(activity.itemClickListener);
    }
}
