/*
 * Finishes the downloads activity when the dialog this listener is attached to is cancelled.
 */
package com.velterio.skynav.ui.downloads;

import android.content.DialogInterface;

class CloseOnCancelListener implements DialogInterface.OnCancelListener {
    final MyDownloadsActivity2 activity;

    CloseOnCancelListener(MyDownloadsActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
