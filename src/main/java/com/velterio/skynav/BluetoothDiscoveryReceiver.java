/*
 * Handles Bluetooth discovery broadcasts for the device list activity. Each found device that is
 * not bonded is added to its new-devices adapter. When discovery ends, the progress spinner is
 * hidden, the title is reset, and a placeholder row is added if nothing was found.
 */
package com.velterio.skynav;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothDiscoveryReceiver extends BroadcastReceiver {

    final BluetoothDeviceListActivity activity;

    BluetoothDiscoveryReceiver(BluetoothDeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                // The row text is the name, a newline, then the address, which is the layout
                // DeviceSelectListener splits. Any doubled newline is folded into one.
                activity.newDevicesAdapter.add((device.getName() + "\n" + device.getAddress()).replace("\n\n", "\n"));
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            activity.setProgressBarIndeterminateVisibility(false);
            activity.setTitle("Select a Device");

            // The placeholder is added only when no device was listed during this discovery.
            if (activity.newDevicesAdapter.getCount() == 0) {
                activity.newDevicesAdapter.add("No Devices Found");
            }
        }
    }

}
