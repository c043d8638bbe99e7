package com.velterio.skynav.ui.gpstracks;

import android.widget.Toast;

/**
 * Represents the callback that is invoked when the upload with the chosen
 * viewing permission completes.
 */
class UploadChoiceListener implements ListGpsTracksActivity.OnUploadCompleteListener
{
    /** The dialog click listener that owns this object. */
    final PermissionClickListener owner;

    /**
     * CTOR.
     * @param listener The dialog click listener that owns this object.
     */
    UploadChoiceListener(PermissionClickListener listener)
    {
        this.owner = listener;
    }

    /**
     * After a nickname is set, the upload is not resumed; the user must choose Upload again.
     */
    @Override
    public void onFailure(boolean nicknameMissing)
    {
        if (nicknameMissing)
        {
            // Ask the user for a nickname
            owner.activity.showNicknameDialog();
        }
        else
        {
            // Alert the user to the error
            Toast.makeText(owner.activity, "Upload failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reloading after the toast swaps the menu's Upload entry for View on Naviator Hangar.
     */
    @Override
    public void onSuccess()
    {
        // Tell the user that the upload completed
        Toast.makeText(owner.activity, "Upload completed. Log in to your Naviator Hangar to view the flight.", Toast.LENGTH_LONG).show();

        // Reload the flight list so that the "Upload" option is now
        // "View on Naviator Hangar"
        owner.activity.loadFlights();
    }
}
