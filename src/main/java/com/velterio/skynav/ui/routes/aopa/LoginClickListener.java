/*
 * Reads the user name and password from the login dialog, remembers the user name under "aopaUser"
 * in the default shared preferences, and starts LoginTask behind a non-cancelable progress dialog.
 */
package com.velterio.skynav.ui.routes.aopa;

import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.velterio.skynav.R;

class LoginClickListener implements View.OnClickListener {
    final LoginDialogFragment fragment;

    LoginClickListener(LoginDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        ProgressDialog progressDialog = ProgressDialog.show(fragment.getActivity(), "Logging In", "Please wait...", true, false);

        String username = ((EditText) fragment.getView().findViewById(R.id.txtUser)).getText().toString();
        String password = ((EditText) fragment.getView().findViewById(R.id.txtPassword)).getText().toString();

        // Only the user name is stored, and it is stored before the login result is known, so a
        // failed attempt is remembered too; LoginDialogFragment reads this key to prefill the
        // field next time.
        PreferenceManager.getDefaultSharedPreferences(fragment.getActivity())
                .edit()
                .putString("aopaUser", username)
                .apply();

        LoginTask loginTask = new LoginTask(this, username, password, progressDialog);
        loginTask.execute();
    }
}
