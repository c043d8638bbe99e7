/*
 * Shows an HsiFragment in MapActivity. In full-screen mode it goes into the left frame under tag
 * "left"; otherwise it goes into the right frame under tag "right". The tap is ignored when the
 * target frame already holds an HsiFragment.
 */
package com.velterio.skynav.ui.map;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

import com.velterio.skynav.R;
import com.velterio.skynav.ui.hsi.HsiFragment;

class HsiClickListener implements View.OnClickListener {
    final MapActivity activity;
    HsiClickListener(MapActivity activity){
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        String frame;
        int resource;
        FragmentTransaction fragmentTransaction;

        if (activity.isFullScreen()){
            FragmentManager fragmentManager = activity.getFragmentManager();
            frame = "left";
            // Returning early keeps repeated taps from stacking identical transactions on the back
            // stack.
            if (fragmentManager.findFragmentByTag("left") instanceof HsiFragment) return;
            fragmentTransaction = activity.getFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            resource = R.id.leftFrame;
        }
        else {
            FragmentManager fragmentManager = activity.getFragmentManager();
            frame = "right";
            if (fragmentManager.findFragmentByTag("right") instanceof HsiFragment) return;
            fragmentTransaction = activity.getFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            resource = R.id.rightFrame;
        }

        // The frame name doubles as the fragment tag, so the findFragmentByTag checks above can
        // find this fragment on the next tap.
        fragmentTransaction.replace(resource, HsiFragment.newInstance(), frame);
        // The back-stack entry lets Back restore the fragment that was in that frame before.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
