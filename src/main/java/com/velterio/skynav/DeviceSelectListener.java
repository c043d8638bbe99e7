/*
 * Returns the tapped Bluetooth device to the caller. It stops discovery, splits the row text into
 * name and address, and finishes the list activity with RESULT_OK and both values as extras.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class DeviceSelectListener implements AdapterView.OnItemClickListener {

    final BluetoothDeviceListActivity activity;

    DeviceSelectListener(BluetoothDeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
        // Ends the scan that BluetoothDiscoveryReceiver feeds rows from, so no more rows arrive
        // while the activity closes.
        activity.bluetoothAdapter.cancelDiscovery();

        // item text is "name\naddress", the address being the last 17 characters
        String info = ((TextView) v).getText().toString();
        String address = info.substring(info.length() - 17);
        // The name is everything before the first newline. The 17 trailing characters are the
        // colon-separated MAC form, six two-digit pairs.
        String name = info.substring(0, info.indexOf("\n"));

        Intent intent = new Intent();
        intent.putExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS, address);
        intent.putExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_NAME, name);

        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

}
