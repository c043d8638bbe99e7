/*
 * On a click, places a new PfdFragment in the left frame when the map is full screen and in the
 * right frame otherwise, tagging it with that side's name. A click does nothing if that side's tag
 * already names a PfdFragment, so repeated taps don't stack copies.
 */
package com.velterio.skynav.ui.map;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

import com.velterio.skynav.R;
import com.velterio.skynav.ui.pfd.PfdFragment;

/**
 * Responsible for showing the PFD on a side of the screen
 */
class PfdToggleListener implements View.OnClickListener {

    final MapActivity activity;

    PfdToggleListener(final MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        FragmentTransaction transaction;
        String side;
        int frameId;

        if (this.activity.isFullScreen()) {
            side = "left";
            FragmentManager fragmentManager = this.activity.getFragmentManager();
            if (fragmentManager.findFragmentByTag(side) instanceof PfdFragment) {
                return;
            }

            transaction = this.activity.getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            frameId = R.id.leftFrame;

        } else {
            side = "right";
            FragmentManager fragmentManager = this.activity.getFragmentManager();
            if (fragmentManager.findFragmentByTag(side) instanceof PfdFragment) {
                return;
            }

            transaction = this.activity.getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            frameId = R.id.rightFrame;
        }

        // replace removes whatever fragment sat in that frame, and the side tag lets the check
        // above find this one on the next click.
        transaction.replace(frameId, PfdFragment.newInstance(), side);
        // Being on the back stack, Back undoes the transaction and restores what the frame held
        // before.
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
