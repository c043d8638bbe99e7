/*
 * Click handler that closes the device list with RESULT_FORGET as its result, so the activity that
 * opened the list receives that code.
 */
package com.velterio.skynav;

import android.view.View;

class BluetoothDeviceResultListener implements View.OnClickListener {

    final BluetoothDeviceListActivity activity;

    BluetoothDeviceResultListener(BluetoothDeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.setResult(BluetoothDeviceListActivity.RESULT_FORGET);
        activity.finish();
    }

}
