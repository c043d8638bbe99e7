/*
 * Works like the ArrayList variant but takes any List of matches. It dismisses the fragment's
 * progress dialog and then shows the selection dialog.
 */
package com.velterio.skynav.ui.waypoints;

import java.util.List;

class ShowSelectWaypointListRunnable implements Runnable {

    final QuickPlanRunnable owner;
    final String identifier;
    final List matches;

    ShowSelectWaypointListRunnable(QuickPlanRunnable owner, String identifier, List matches)
    {
        this.owner = owner;
        this.identifier = identifier;
        this.matches = matches;
    }

    public void run()
    {
        try
        {
            // A failed dismiss is only printed, so the choice is still offered.
            owner.fragment.progress.dismiss();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        owner.fragment.showSelectWaypointDialog(identifier, matches);
    }
}
