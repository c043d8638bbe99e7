/*
 * Checks login state off the UI thread, then posts a PostLoginRunnable carrying the result back to
 * the activity's UI thread, which dismisses the dialog and picks the next screen.
 */
package com.velterio.skynav;

import android.app.ProgressDialog;

class LoginStatusRunnable implements Runnable {

    final MainActivity activity;
    final ProgressDialog dialog;

    LoginStatusRunnable(MainActivity activity, ProgressDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {

        // Check the login state, then continue on the UI thread
        boolean loggedIn = Application.getInstance().isLoggedIn();

        activity.runOnUiThread(new PostLoginRunnable(this, loggedIn));
    }

}
