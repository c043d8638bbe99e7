/*
 * Runs on the UI thread after the login check, reaching the activity and dialog through parent. It
 * dismisses the progress dialog, then either replaces the activity with the login screen or wires
 * the accept and refuse buttons and shows the EULA if needed.
 */
package com.velterio.skynav;

import android.content.Intent;
import android.widget.Button;

import com.velterio.skynav.ui.usermanagement.LoginActivity;

class PostLoginRunnable implements Runnable {

    final LoginStatusRunnable parent;
    final boolean loggedIn;

    PostLoginRunnable(LoginStatusRunnable parent, boolean loggedIn) {
        this.parent = parent;
        this.loggedIn = loggedIn;
    }

    @Override
    public void run() {
        // Any exception from dismissing is printed and ignored, so navigation still happens.
        try {
            parent.dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!loggedIn) {
            Intent intent = new Intent(parent.activity, LoginActivity.class);
            parent.activity.startActivity(intent);
            // Finishing removes this activity, so backing out of login does not return to it.
            parent.activity.finish();
        } else {
            final Button btnAccept = (Button) parent.activity.findViewById(R.id.btnAccept);
            btnAccept.setOnClickListener(new IntentLinkOpenListener(this));

            final Button btnRefuse = (Button) parent.activity.findViewById(R.id.btnRefuse);
            btnRefuse.setOnClickListener(new RefuseClickListener(this));

            // Show the EULA
            EulaUtils.showEulaIfNeeded(parent.activity);
        }
    }

}
