/*
 * Cancel listener for the reset dialog, fired by back or by a tap outside it; onCancel does
 * nothing, so no files are deleted.
 */
package com.velterio.skynav;

import android.content.DialogInterface;

class DeleteDialogCancelListener implements DialogInterface.OnCancelListener {

    final MasterResetClickListener parent;

    DeleteDialogCancelListener(MasterResetClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
    }

}
