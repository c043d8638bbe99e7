/*
 * Carries one Location, captured at construction, and forwards it to the application singleton's
 * onLocationChanged handler when run.
 */
package com.velterio.skynav;

import android.location.Location;

class LocationDispatchRunnable implements Runnable
{
    final FsxConnector.FsxReceiverThread callback;
    final Location location;

    LocationDispatchRunnable(final FsxConnector.FsxReceiverThread callback, final Location location)
    {
        this.callback = callback;
        this.location = location;
    }

    @Override
    public void run()
    {
        // Only the stored location is passed on.
        Application.getInstance().onLocationChanged(location);
    }
}
