/*
 * Dialog button that removes the notification with id 77, then reports the update as canceled to
 * the listener, if there is one.
 */
package com.velterio.skynav;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import com.velterio.skynav.Utility.CancelUpdateResultListener;

final class UpdateCancelNotificationListener implements DialogInterface.OnClickListener {

    final Context context;

    final CancelUpdateResultListener listener;

    UpdateCancelNotificationListener(Context context, CancelUpdateResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only a notification posted under this same id is removed.
        manager.cancel(77);

        if (listener != null) listener.onUpdateCanceled();
    }

}
