/*
 * Handles the accept button of a dialog that offers Google Earth. It builds a VIEW intent for the
 * Google Earth store page and starts it from the activity reached through the owning runnable.
 */
package com.velterio.skynav.ui.gpstracks;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Represents the callback that is invoked when the user agrees to install Google Earth: opens its
 * store page.
 */
class EarthInstallAcceptListener implements DialogInterface.OnClickListener
{
    /** The runnable that owns this listener. */
    final OpenKmlRunnable listener;

    /**
     * CTOR.
     * @param runnable The runnable that owns this listener.
     */
    EarthInstallAcceptListener(OpenKmlRunnable runnable)
    {
        this.listener = runnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        // If no app handles the market: link, a toast is shown instead of crashing.
        try
        {
            // FLAG_ACTIVITY_NEW_TASK opens the store page in a task of its own instead of on this
            // app's back stack.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.earth"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The chain goes up two owners to the Activity, and every link must be non-null when
            // the click arrives.
            listener.owner.owner.activity.startActivity(intent);
        }
        catch (Exception ex)
        {
            // Any exception lands here, not only a missing store app, and the same activity serves
            // as the toast's context.
            Toast.makeText(listener.owner.owner.activity, "Error: Could not open the Play Store", Toast.LENGTH_LONG).show();
        }
    }
}
