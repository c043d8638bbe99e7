/*
 * Handles the login dialog's cancel button by telling the result listener first and then
 * dismissing the dialog; with LoginResultListener this finishes the routes activity.
 */
package com.velterio.skynav.ui.routes.aopa;

import android.view.View;

class LoginCancelClickListener implements View.OnClickListener {
    final LoginDialogFragment fragment;

    LoginCancelClickListener(LoginDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mListener.onLoginCancel();
        fragment.dismiss();
    }
}
