/*
 * Runs off the UI thread and fetches the briefing text for the fragment's request through a new
 * FileAndBriefComponent. It then posts a BriefingUpdateRunnable with that text to the activity's
 * UI thread.
 */
package com.velterio.skynav.ui.duats;

import android.app.ProgressDialog;

import com.velterio.skynav.FileAndBriefComponent;

class BriefingFetchRunnable implements Runnable
{
    // Properties
    final DuatsBriefingFragment fragment;
    /**
     * Kept so that the UI-thread step can cancel the dialog once the text arrives.
     */
    final ProgressDialog dialog;

    /**
     * Default constructor
     */
    BriefingFetchRunnable(DuatsBriefingFragment frag, ProgressDialog dialog)
    {
        fragment = frag;
        this.dialog = dialog;
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public void run()
    {
        // Connect to the server for a response
        FileAndBriefComponent component = new FileAndBriefComponent();
        final String briefing = component.getBriefing(fragment.request);
        fragment.getActivity().runOnUiThread(new BriefingUpdateRunnable(this, briefing));
    }
}
