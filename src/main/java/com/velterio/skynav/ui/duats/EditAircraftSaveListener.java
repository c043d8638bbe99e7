/*
 * Saves the aircraft being edited in EditAircraftFragment, then closes the editor. An aircraft
 * with a nonblank AircraftId is updated through FileAndBriefComponent; any other aircraft is given
 * the app's user id and created. Closing pops the back stack when a flightPlanForm fragment is
 * present and otherwise finishes the activity.
 */
package com.velterio.skynav.ui.duats;

import android.app.FragmentManager;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.FileAndBriefComponent;
import com.velterio.skynav.R;

class EditAircraftSaveListener implements View.OnClickListener
{
    final EditAircraftFragment fragment;

    EditAircraftSaveListener(EditAircraftFragment frag)
    {
        fragment = frag;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View v)
    {
        // Because of short-circuit order, validate runs only when gatherData returns true. If
        // either check fails, nothing is saved and the editor stays open.
        if(fragment.gatherData() && fragment.validate())
        {
            FileAndBriefComponent component = new FileAndBriefComponent();

            if(fragment.aircraft.AircraftId != null && !fragment.aircraft.AircraftId.equals(""))
            {
                component.updateAircraft(fragment.aircraft);
            }
            else
            {
                fragment.aircraft.UserId = Application.getInstance().uid;
                component.createAircraft(fragment.aircraft);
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
