package com.velterio.skynav.ui.gpstracks;

import android.content.DialogInterface;

/**
 * Represents the callback that is invoked when the user states that they do not want to install
 * Google Earth.
 */
class EarthInstallDeclineListener implements DialogInterface.OnClickListener
{
    /** The runnable that owns this listener. */
    final OpenKmlRunnable listener;

    /**
     * CTOR.
     * @param runnable The runnable that owns this listener.
     */
    EarthInstallDeclineListener(OpenKmlRunnable runnable)
    {
        this.listener = runnable;
    }

    /**
     * Declining needs no action, because the alert closes itself when either button is pressed.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        // Do nothing
    }
}
