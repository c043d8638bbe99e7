/*
 * Opens the scratch pad in the map activity when tapped: in the left frame in full-screen mode,
 * otherwise in the right frame. The fragment is tagged with its frame's name so a later tap can
 * find it. Nothing happens if a scratch pad already occupies the target frame, so repeated taps
 * never add duplicate back-stack entries.
 */
package com.velterio.skynav.ui.map;

import android.app.FragmentTransaction;
import android.view.View;

import com.velterio.skynav.R;
import com.velterio.skynav.ui.scratchpad.ScratchPadFragment;

class ScratchPadClickListener implements View.OnClickListener
{
    final MapActivity activity;

    ScratchPadClickListener(MapActivity _activity)
    {
        activity = _activity;
    }

    @Override
    public void onClick(View v)
    {
        if (activity.isFullScreen())
        {
            // Only the frame used by the current mode is checked, by its tag.
            if (!(activity.getFragmentManager().findFragmentByTag("left") instanceof ScratchPadFragment))
            {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.replace(R.id.leftFrame, ScratchPadFragment.newInstance(), "left");
                ft.addToBackStack(null);
                ft.commit();
            }
        }
        else
        {
            if (!(activity.getFragmentManager().findFragmentByTag("right") instanceof ScratchPadFragment))
            {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.replace(R.id.rightFrame, ScratchPadFragment.newInstance(), "right");
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }
};
