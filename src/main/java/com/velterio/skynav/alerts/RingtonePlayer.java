/*
 * Plays the device's default notification sound once, posted by addAlert next to each alert it
 * shows. Nothing plays when no default is set or no Ringtone can be made for it.
 */
package com.velterio.skynav.alerts;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

class RingtonePlayer implements Runnable {
    private final AlertManager manager;
    private final Context context;

    RingtonePlayer(AlertManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (notification != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
            if (ringtone != null)
                ringtone.play();
        }
    }
}
