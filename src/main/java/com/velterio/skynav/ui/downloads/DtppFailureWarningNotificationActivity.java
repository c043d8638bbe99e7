/*
 * Shows the DTPP failure warning each time the activity resumes and closes the activity whether
 * the user cancels or continues.
 */
package com.velterio.skynav.ui.downloads;

import android.app.Activity;

import com.velterio.skynav.Utility;

public class DtppFailureWarningNotificationActivity extends Activity implements Utility.CancelUpdateResultListener {

    @Override
    protected void onResume() {
        super.onResume();
        Utility.showDtppFailureWarning(this, this);
    }

    @Override
    public void onUpdateCanceled() {
        this.finish();
    }

    @Override
    public void onUpdateContinued() {
        this.finish();
    }
}
