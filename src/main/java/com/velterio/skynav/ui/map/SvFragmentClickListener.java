/*
 * Opens the synthetic vision fragment on click, in the left frame when the activity is full screen
 * and in the right frame otherwise. Each frame's fragment is found by its tag. Nothing happens if
 * that frame already holds a synthetic vision fragment, so repeated clicks add no copies. The
 * replacement fades in and is added to the back stack, so Back restores the previous fragment.
 */
package com.velterio.skynav.ui.map;

import android.app.FragmentTransaction;
import android.view.View;

import com.velterio.skynav.R;
import com.velterio.skynav.ui.synvis.SVFragment;

class SvFragmentClickListener implements View.OnClickListener {
    final MapActivity activity;

    SvFragmentClickListener(MapActivity ma) {
        super();
        activity = ma;
    }

    @Override
    public void onClick(View v) {
        if (activity.isFullScreen()) {
            // Synthetic vision already shown?
            if (activity.getFragmentManager().findFragmentByTag("left") instanceof SVFragment)
                return;

            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.leftFrame, SVFragment.newInstance(), "left");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            // Synthetic vision already shown?
            if (activity.getFragmentManager().findFragmentByTag("right") instanceof SVFragment)
                return;

            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.rightFrame, SVFragment.newInstance(), "right");
            ft.addToBackStack(null);
            ft.commit();
        }
    }
}
