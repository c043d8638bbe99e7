/*
 * Dialog button that cancels a running download. It stops the DownloadService instance if one is
 * returned, then tells the optional listener the update was canceled.
 */
package com.velterio.skynav;

import android.app.Service;
import android.content.DialogInterface;

import com.velterio.skynav.Utility.CancelUpdateResultListener;
import com.velterio.skynav.ui.downloads.DownloadService;

final class UpdateCancelClickListener implements DialogInterface.OnClickListener {

    final CancelUpdateResultListener listener;

    UpdateCancelClickListener(CancelUpdateResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Service service = DownloadService.getService();
        // A null service is simply skipped, so the listener is still notified.
        if (service != null) service.stopSelf();

        if (listener != null) listener.onUpdateCanceled();
    }

}
