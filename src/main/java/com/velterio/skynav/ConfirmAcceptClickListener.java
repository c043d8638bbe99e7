/*
 * Accept-button handler for ConfirmDialogFragment: notifies the fragment's listener, if one is
 * set, and then dismisses the dialog.
 */
package com.velterio.skynav;

import android.view.View;

class ConfirmAcceptClickListener implements View.OnClickListener {

    final ConfirmDialogFragment fragment;

    ConfirmAcceptClickListener(ConfirmDialogFragment confirmDialogFragment) {
        fragment = confirmDialogFragment;
    }

    @Override
    public void onClick(View arg0) {
        // The listener runs before dismiss.
        if (fragment.mListener != null) fragment.mListener.onAccept();
        fragment.dismiss();
    }

}
