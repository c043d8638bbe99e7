/*
 * Finishes the main activity when any button of the attached dialog is pressed, whatever the which
 * value.
 */
package com.velterio.skynav;

import android.content.DialogInterface;

class ExitDialogClickListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    ExitDialogClickListener(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mainActivity.finish();
    }
}
