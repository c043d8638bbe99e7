/*
 * Dialog button handler that, for any button, removes the fragment in one committed transaction
 * and then pops the top entry of the activity's fragment back stack.
 */
package com.velterio.skynav.ui.synvis;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;

class CloseFragmentListener implements DialogInterface.OnClickListener {
    final SVFragment fragment;

    CloseFragmentListener(SVFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentManager fragmentMgr = fragment.getActivity().getFragmentManager();
        FragmentTransaction tx = fragmentMgr.beginTransaction();
        tx.remove(fragment);
        tx.commit();
        fragmentMgr.popBackStack();
    }
}
