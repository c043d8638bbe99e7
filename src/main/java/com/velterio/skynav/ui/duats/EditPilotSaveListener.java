/*
 * Saves the pilot being edited in EditPilotFragment, then closes the editor. A pilot with a
 * nonblank PilotId is updated through FileAndBriefComponent; any other pilot is given the app's
 * user id and created. Closing pops the back stack when a flightPlanForm fragment is present and
 * otherwise finishes the activity.
 */
package com.velterio.skynav.ui.duats;

import android.app.FragmentManager;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.FileAndBriefComponent;
import com.velterio.skynav.R;

class EditPilotSaveListener implements View.OnClickListener
{
    final EditPilotFragment fragment;

    EditPilotSaveListener(EditPilotFragment frag)
    {
        fragment = frag;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        fragment.gatherData();

        // Whether to save rests on validate alone; if it fails, nothing is saved and the editor
        // stays open.
        if(fragment.validate())
        {
            FileAndBriefComponent component = new FileAndBriefComponent();

            if(fragment.pilot.PilotId != null && !fragment.pilot.PilotId.equals(""))
            {
                component.updatePilot(fragment.pilot);
            }
            else
            {
                fragment.pilot.UserId = Application.getInstance().uid;
                component.createPilot(fragment.pilot);
            }

            FragmentManager fm = fragment.getFragmentManager();

            // If we're in twin pane mode, act like a fragment, else act like an activity
            if(fm.findFragmentById(R.id.flightPlanForm) != null)
            {
                fm.popBackStack();
            }
            else
            {
                fragment.getActivity().finish();
            }
        }
    }
}
