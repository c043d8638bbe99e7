/*
 * Cancel-button handler for the reset dialog; onClick does nothing, so choosing it deletes no
 * files.
 */
package com.velterio.skynav;

import android.content.DialogInterface;

class CancelDeleteClickListener implements DialogInterface.OnClickListener {

    final MasterResetClickListener parent;

    CancelDeleteClickListener(MasterResetClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }

}
