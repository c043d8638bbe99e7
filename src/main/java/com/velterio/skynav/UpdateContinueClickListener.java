/*
 * Dialog button for letting an update keep running. The listener, if any, is told to continue, and
 * a short toast says a notification will follow when the download completes.
 */
package com.velterio.skynav;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.velterio.skynav.Utility.CancelUpdateResultListener;

final class UpdateContinueClickListener implements DialogInterface.OnClickListener {

    final CancelUpdateResultListener listener;

    final Context context;

    UpdateContinueClickListener(CancelUpdateResultListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The toast is shown after the listener runs, even when that listener finishes the
        // activity.
        if (listener != null) listener.onUpdateContinued();
        Toast.makeText(context, "You will be notified when the download has completed", Toast.LENGTH_SHORT).show();
    }

}
