/*
 * Runs AOPAFlightPlanner.login in the background. On the main thread it dismisses the progress
 * dialog, then either shows a toast and keeps the login dialog open for another try, or dismisses
 * the dialog and notifies its listener.
 */
package com.velterio.skynav.ui.routes.aopa;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velterio.skynav.webservices.aopa.AOPAFlightPlanner;

class LoginTask extends AsyncTask<Void, Void, Boolean> {
    final LoginClickListener loginClickListener;
    final ProgressDialog progressDialog;
    final String username;
    final String password;

    LoginTask(LoginClickListener loginClickListener, String username, String password, ProgressDialog progressDialog) {
        this.loginClickListener = loginClickListener;
        this.username = username;
        this.password = password;
        this.progressDialog = progressDialog;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        return AOPAFlightPlanner.login(username, password);
    }

    @Override
    protected void onPostExecute(Boolean s) {
        progressDialog.dismiss();

        if (!s) {
            Toast.makeText(loginClickListener.fragment.getActivity(), "Unable to log in. Check user name and password for correctness.", Toast.LENGTH_SHORT).show();
        } else {
            loginClickListener.fragment.dismiss();
            loginClickListener.fragment.mListener.onLoginSuccess(username, password);
        }
    }
}
