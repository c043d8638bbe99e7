/*
 * Sets the shared progress dialog's text to name the terrain database move step. It reads
 * owner.progressDialog, so that dialog must already exist.
 */
package com.velterio.skynav;

class TerrainMoveProgressUpdater implements Runnable
{
    final StorageCleanupTask owner;

    TerrainMoveProgressUpdater(final StorageCleanupTask owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.progressDialog.setMessage("Please wait for this process to complete. Do not turn off your device or exit the app. This process may take a long time to run.\n\nCurrent task: Moving terrain database...");
    }
}
