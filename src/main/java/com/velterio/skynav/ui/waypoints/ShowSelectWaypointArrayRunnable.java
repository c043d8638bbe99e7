/*
 * Closes the owner fragment's progress dialog, then asks the fragment to show a selection dialog
 * of the given matches for the identifier.
 */
package com.velterio.skynav.ui.waypoints;

import java.util.ArrayList;

class ShowSelectWaypointArrayRunnable implements Runnable {

    final QuickPlanRunnable owner;
    final String identifier;
    final ArrayList matches;


    ShowSelectWaypointArrayRunnable(QuickPlanRunnable owner, String identifier, ArrayList matches)
    {
        this.owner = owner;
        this.identifier = identifier;
        this.matches = matches;
    }

    public void run()
    {
        try
        {
            // A failed dismiss is only printed, so the selection dialog still appears.
            owner.fragment.progress.dismiss();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        owner.fragment.showSelectWaypointDialog(identifier, matches);
    }
}
