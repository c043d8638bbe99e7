/*
 * Links the login dialog to the routes activity: cancelling closes the activity and a successful
 * login starts loading routes, with the credentials passed in left unused here.
 */
package com.velterio.skynav.ui.routes.aopa;

class LoginResultListener implements LoginDialogFragment.OnDialogResultListener {
    final AOPARoutesActivity activity;

    LoginResultListener(AOPARoutesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoginCancel() {
        activity.finish();
    }

    @Override
    public void onLoginSuccess(String user, String password) {
        activity.loadRoutes();
    }
}
