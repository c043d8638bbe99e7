/*
 * Closes the owner fragment's progress dialog, then hands the parsed route and flag back to the
 * fragment.
 */
package com.velterio.skynav.ui.waypoints;

class ParseCompletedRunnable implements Runnable {

    final QuickPlanRunnable owner;

    ParseCompletedRunnable(QuickPlanRunnable owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        try
        {
            // A failed dismiss is only printed, so the route is still delivered.
            owner.fragment.progress.dismiss();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        owner.fragment.parseFlightPlanCompleted(owner.route, owner.flag);
    }
}
