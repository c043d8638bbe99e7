package com.velterio.skynav.ui.gpstracks;

import android.content.DialogInterface;

/**
 * Represents the listener that is invoked when the user
 * cancels the "create nickname" dialog.
 */
class CancelDialogListener implements DialogInterface.OnClickListener
{
    /** The activity that owns this object. */
    final ListGpsTracksActivity activity;

    /**
     * CTOR.
     * @param activity The activity that owns this object.
     */
    CancelDialogListener(ListGpsTracksActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Cancelling drops the pending upload; nothing is retried later.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Do nothing
    }
}
