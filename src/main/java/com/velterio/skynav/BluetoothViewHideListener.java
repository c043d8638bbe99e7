/*
 * On click, starts the device list's discovery through doDiscovery2, then hides the clicked view
 * with GONE so it takes no space or taps.
 */
package com.velterio.skynav;

import android.view.View;

class BluetoothViewHideListener implements View.OnClickListener {

    final BluetoothDeviceListActivity activity;

    BluetoothViewHideListener(BluetoothDeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.doDiscovery2();
        view.setVisibility(View.GONE);
    }
}
