package com.velterio.skynav.ui.gpstracks;

import android.view.View;

/**
 * Represents the callback that is invoked when the user wants to cancel
 * the dialog.
 */
class CancelClickListener implements View.OnClickListener
{
    /** The activity hosting the view. */
    final GoogleEarthOptions activity;

    /**
     * CTOR.
     * @param activity The activity hosting the view.
     */
    CancelClickListener(GoogleEarthOptions activity)
    {
        this.activity = activity;
    }

    /**
     * Closing the options window returns to the track list, whose onStart reloads the flights.
     */
    @Override
    public void onClick(View view)
    {
        activity.finish();
    }
}
