/*
 * Reacts to the update prompt's outcome: a cancel calls the main activity's checkStorageAndLoad,
 * and continuing finishes the activity.
 */
package com.velterio.skynav;

class UpdateCancelResultListener implements Utility.CancelUpdateResultListener {
    final MainActivity mainActivity;

    UpdateCancelResultListener(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void onUpdateCanceled() {
        mainActivity.checkStorageAndLoad();
    }

    @Override
    public void onUpdateContinued() {
        mainActivity.finish();
    }
}
