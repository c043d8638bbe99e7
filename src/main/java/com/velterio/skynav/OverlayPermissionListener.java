/*
 * Answers a confirm dialog about overlay permission. Accepting opens the system screen for
 * managing draw-over-apps permission, with request code 1234 so the activity can recognise the
 * return. Rejecting does nothing.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

final class OverlayPermissionListener implements ConfirmDialogFragment.OnDialogResultListener {

    final Context context;
    final Activity activity;

    OverlayPermissionListener(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onAccept() {
        // The "package:" URI scopes the settings screen to this app instead of the full app list.
        final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        activity.startActivityForResult(intent, 1234);
    }

    @Override
    public void onReject() {
        // Do nothing
    }

}
