package com.velterio.skynav.ui.duats;

import android.app.FragmentManager;
import android.view.View;

import com.velterio.skynav.R;

/**
 * Close button for EditPilotFragment, which works in both one-pane and two-pane layouts.
 */
class EditPilotCloseListener implements View.OnClickListener
{
    final EditPilotFragment fragment;

    EditPilotCloseListener(EditPilotFragment frag)
    {
        fragment = frag;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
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
