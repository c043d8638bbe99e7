package de.jalsatix.open;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Rescans the devices when a storage broadcast arrives, then runs the callback
 *
 */
final class StorageStateReceiver extends BroadcastReceiver {
    final Runnable r;
    StorageStateReceiver(Runnable r) { this.r = r; }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Environment2", "Storage: " + intent.getAction() + "-" + intent.getData());
        // Devices are rescanned before the callback so it sees the updated list.
        Environment2.rescanDevices();
        // The callback is optional; null skips it.
        if (r != null) r.run();
    }
}
