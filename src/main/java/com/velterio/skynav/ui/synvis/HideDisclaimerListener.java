/*
 * Dialog button handler that, whatever button is pressed, saves "3d_HideDisclaimer" as true in the
 * default shared preferences; commit writes synchronously before returning.
 */
package com.velterio.skynav.ui.synvis;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class HideDisclaimerListener implements DialogInterface.OnClickListener {
    final SVFragment fragment;

    HideDisclaimerListener(SVFragment SVFragment){
        this.fragment = SVFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        prefs.edit().putBoolean("3d_HideDisclaimer", true).commit();
    }
}
