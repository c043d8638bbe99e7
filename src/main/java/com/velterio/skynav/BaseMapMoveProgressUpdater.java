/*
 * Sets the shared progress dialog's text to name the base map move step. It reads
 * owner.progressDialog, so that dialog must exist before run is called.
 */
package com.velterio.skynav;

class BaseMapMoveProgressUpdater implements Runnable
{
    final StorageCleanupTask owner;

    BaseMapMoveProgressUpdater(final StorageCleanupTask owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.progressDialog.setMessage("Please wait for this process to complete. Do not turn off your device or exit the app. This process may take a long time to run.\n\nCurrent task: Moving base map cache...");
    }
}
